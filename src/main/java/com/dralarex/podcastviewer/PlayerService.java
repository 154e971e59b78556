/*
 * Plays one audio stream named by the "url", "title" and "dbID" extras of the start intent, and
 * keeps a status notification in step with it. A start intent with a new URL releases the old
 * player, builds a fresh one and prepares it asynchronously; bound clients reach the same instance
 * through LocalBinder to call play, pause, seekTo and the getters. A phone listener pauses
 * playback when a call rings or is answered. isPaused, mediaURL and the player are shared by the
 * intent path, the player callbacks and client calls.
 */
package com.dralarex.podcastviewer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dralarex.podcastviewer.util.NotifyUtils;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
	
	private MediaPlayer audioPlayer;
	private TelephonyManager tm;
	/**
	 * Idle does not resume playback. Exceptions are caught and logged, for example when pause()
	 * runs with no stream prepared.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener(){
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			try	{
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d("TVGP", "Call idle");		
					break;		
				case TelephonyManager.CALL_STATE_OFFHOOK:
					pause();     
					Log.d("TVGP", "Call offhook");
					break;		
				case TelephonyManager.CALL_STATE_RINGING:
					pause();		
					Log.d("TVGP", "Call ringing");					
					break;		
				default:		
					Log.d("TVGP", "Unknown phone state=" + state);		}		
			} catch (Exception e)  {		
				Log.d("TVG", "PhoneStateListener() e = " + e);	
			}	
		}
	};
	/**
	 * Read by getState together with isPlaying to tell paused from not ready.
	 */
	private boolean isPaused = false;
	/**
	 * Empty means nothing loaded, so the first URL always counts as new.
	 */
	private String mediaURL = "";
	private String mediaTitle = "";
	/**
	 * Stays -1 until an intent supplies dbID; every notification carries it.
	 */
	private long mediaID = -1;
	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    
    
    @Override
    public void onCreate() {

    	NotifyUtils.showPlayingNotify(getBaseContext(), "TVGP Player", "Preparing media", mediaID);
    	
		tm =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Unregistered in onDestroy with LISTEN_NONE.
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
						
		// This player only has the prepared listener, and handleIntent replaces it when the first
		// URL arrives.
		audioPlayer = new MediaPlayer();
		audioPlayer.setOnPreparedListener(this);
    }
       
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("TVGP", "Player service api <4");
		handleIntent(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("TVGP", "Player service api >5");
		// A sticky restart can deliver a null intent, which handleIntent turns into the error
		// notification.
		handleIntent(intent);
	    // We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	    return START_STICKY;
	}
	
	@SuppressWarnings("deprecation")
	private void handleIntent(Intent intent) {
		try
		{
			Bundle valueBundle = null;
			
			if(intent != null){
				valueBundle = intent.getExtras();
			} 
			
			// A null intent or missing extras leave the current media and player untouched.
			if(valueBundle == null){
				NotifyUtils.showPlayingNotify(getBaseContext(), "TVGP Player - Error", "Try reloading the application.", mediaID);
				return;
			}
			
			// Re-sending the loaded URL returns early, so the stream keeps playing instead of
			// restarting.
			if(mediaURL.equals(valueBundle.getString("url")))
			{
				// Service already has this mediaURL loaded
				return;
			}
			
			mediaURL = valueBundle.getString("url");
			mediaTitle = valueBundle.getString("title");
			mediaID = valueBundle.getLong("dbID");
				
			// isPaused is false while preparing, so getState reports 3 until onPrepared marks it
			// paused.
			NotifyUtils.showPlayingNotify(getBaseContext(), "TVGP Player - Paused", mediaTitle, mediaID);
			isPaused = false;
			// Create new audioPlayer, load mediaURL and prepare it asynchronously
			if (audioPlayer == null)
			{
				Log.i("TVGP", "Creating mediaplayer");
				audioPlayer = new MediaPlayer();
			}
			else
			{
				Log.d("TVGP", "Releasing and creating mediaplayer");
				// Releasing first stops the previous stream and frees its resources before the new
				// player exists.
				audioPlayer.release();
				audioPlayer = new MediaPlayer();
			}
			audioPlayer.setOnPreparedListener(this);
			audioPlayer.setOnCompletionListener(this);
			audioPlayer.setDataSource(mediaURL);
			// Returns at once; onPrepared runs later, so callers should wait for getState to
			// report 2 before play.
			audioPlayer.prepareAsync();
							
		} catch (Exception ex)
		{
			Log.e("TVGP", "startMP() Exception: " + ex.toString());
			// Not loaded, so sending the same URL again tries again
			mediaURL = "";
		}
		
	}
	
	@Override
	public void onDestroy() {
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		if(audioPlayer != null)
		{
			try
			{
				audioPlayer.release();
				audioPlayer = null;
			} 
			catch (Exception ex)
			{
				Log.e("TVGP", "Exception releasing MP: " + ex.toString());
			}
		}
		// Removes the notification that every state change kept posting.
		NotifyUtils.clearPlayingNotify(getBaseContext());

		
	}
		
	/**
	 * Assumes the player is prepared; the notification and flag change only after start() returns.
	 */
	public void play(){
		audioPlayer.start();
		NotifyUtils.showPlayingNotify(getBaseContext(), "TVGP Player - Playing", mediaTitle, mediaID);
		isPaused = false;
	}

	public void pause(){
		audioPlayer.pause();
		NotifyUtils.showPlayingNotify(getBaseContext(), "TVGP Player - Paused", mediaTitle, mediaID);
		isPaused = true;
	}

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the service itself, so clients call its methods directly.
		 */
		PlayerService getService() {
			return PlayerService.this;
	  
	    	}
	
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	   	return mBinder;
	}	
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	
	/**
	 * Milliseconds, as MediaPlayer reports them.
	 */
	public int getPosition(){
		return audioPlayer.getCurrentPosition();
	}
	
	public int getDuration(){
		return audioPlayer.getDuration();
	}
		
	/**
	 * 1 is playing, 2 is prepared, paused or finished, 3 is anything else; after handleIntent it
	 * is 3, after onPrepared 2, after play 1.
	 */
	public int getState(){
		if(audioPlayer.isPlaying())
			return 1;
		else if(isPaused)
			return 2;
		else
			return 3;
	}
	
	public void seekTo(int pos){
		audioPlayer.seekTo(pos);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepared stream that has not started counts as paused.
		isPaused = true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The episode ended: back to paused.
		isPaused = true;
	}

}
