/*
 * Plays one podcast episode, chosen by the dbID row id in the launching intent, through
 * PlayerService and shows its title and HTML description. onCreate looks the row up in
 * FeedsContentProvider, prefers a copy in the Podcasts folder on external storage over the remote
 * URL, starts the service and then binds to it. Once bound, a handler loop polls the service every
 * second to switch the play/pause icon, enable the controls and show position over duration. The
 * seek bar and the play and stop buttons act on the bound service, and each service call is
 * guarded by the bound flag set in the connection callbacks.
 */
package com.dralarex.podcastviewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Implements the seek bar listener itself, so taps and drags on the progress bar arrive at the
 * three callbacks further down.
 */
public class ItemViewer extends Activity implements OnSeekBarChangeListener {
	// ----------------------- Player Service Bind ----------------------
	private PlayerService mBoundService;
	private boolean mIsBound;
	/**
	 * The service reference and mIsBound are set only when this callback fires, so until then the
	 * updater loop and the buttons skip every service call.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((PlayerService.LocalBinder) service).getService();
			mIsBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			mIsBound = false;
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the binding is recorded in
	 * onServiceConnected, not here.
	 */
	void bindPlayer() {
		bindService(new Intent(this, PlayerService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Clears the flag before unbinding so a second call does nothing; if the connection never
	 * arrived, nothing is unbound.
	 */
	void doUnbindService() {
		if (mIsBound) {
			mIsBound = false;
			unbindService(mConnection);
		}
	}

	// ----------------------- Player Service Bind End ----------------------

	// ----------------------- Player Interface Code ---------------------
	private ImageButton playButton;
	private TextView txtStatus;
	private SeekBar progressBar;
	/**
	 * Pads minutes and seconds to two digits for getFormatTime.
	 */
	NumberFormat timeFormat = new DecimalFormat("00");
	/**
	 * Carries the once-per-second progress loop on the UI thread; onDestroy removes its pending
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * The empty defaults remain when there are no extras or the row is not found, and an empty
	 * gURL is what sends onCreate to its error path.
	 */
	String itemTitle = "", itemDesc = "", itemURL = "", gURL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.itemviewer);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.tvgptitle);

		// -- Setup event handlers for control buttons
		playButton = (ImageButton) findViewById(R.id.ItemPlayButton);
		playButton.setEnabled(false); // -- disabled until buffering complete
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnPlay(v);
			}
		});

		ImageButton btnStop = (ImageButton) findViewById(R.id.ItemStopButton);
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnStop(v);
			}
		});

		txtStatus = (TextView) findViewById(R.id.ItemStatus);
		txtStatus.setText("Preparing...");

		// -- Setup seek bar event handler and disable till buffering complete
		progressBar = (SeekBar) findViewById(R.id.progressbar);
		progressBar.setOnSeekBarChangeListener(this);
		progressBar.setEnabled(false); // -- disabled until buffering complete

		// - Load item's Data
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A dbID of -1 skips the lookup, leaving every string empty.
			mID = extras.getLong("dbID");
			if (mID != -1) {
				Uri itemURI = ContentUris.withAppendedId(
						FeedsContentProvider.CONTENT_URI, mID);
				Cursor c = getContentResolver().query(
						itemURI,
						new String[] { "_id", "itemtitle",
								"itemurl", "itemdesc",
								"itemurl" }, null, null, null);
				// An item deleted since, e.g. by a reload, leaves gURL empty
				if (c.moveToFirst()) {
					itemTitle = c.getString(c.getColumnIndex("itemtitle"));
					itemDesc = c.getString(c.getColumnIndex("itemdesc"));
					gURL = c.getString(c.getColumnIndex("itemurl"));
				}
				// This cursor comes from a plain query rather than managedQuery, so it must be
				// closed here.
				c.close();
			}

			// Setup title text
			TextView txtTitle = (TextView) findViewById(R.id.ItemTitle);
			txtTitle.setText(itemTitle);

			// The file name keeps its leading slash: for "a/b/ep1.mp3" lastIndexOf gives 3 and
			// gFName becomes "/ep1.mp3", which File then joins under the Podcasts directory.
			int gIndex = gURL.lastIndexOf("/");
			String gFName = gURL;
			if (gIndex > 0 && gIndex < gURL.length())
				gFName = gURL.substring(gIndex);
			else if (!gURL.equals("")) {
				txtStatus.setText("Error: Cannot locate media file.");
				Toast.makeText(this,
						"Error loading podcast's url. Try reloading feed.",
						Toast.LENGTH_LONG).show();
			}

			if (gURL.equals("")) {
				txtStatus.setText("Error: Cannot locate media file.");
				Toast.makeText(this, "Error loading podcast's url.",
						Toast.LENGTH_LONG).show();
				// finish() only schedules the close, so the else branch is what keeps playback
				// from starting.
				finish();
			} else {
				// Downloaded episodes are looked for as Podcasts/ plus the file name on external
				// storage.
				File dir = new File(Environment.getExternalStorageDirectory()
						+ "/Podcasts/");
				File podcast = new File(dir, gFName);
				Log.i("TVGP", podcast.toString());

				// -- Play the downloaded file if present, otherwise stream
				Intent pIntent = new Intent(this, PlayerService.class);
				if(podcast.exists())
					pIntent.putExtra("url", podcast.toString());
				else pIntent.putExtra("url", gURL);

				pIntent.putExtra("title", itemTitle);
				Log.e("TVGP", "viwer:"+mID);
				// The same row id is forwarded so the service knows which item it plays.
				pIntent.putExtra("dbID", mID);

				// Starting the service before binding keeps it running after this activity
				// unbinds, until btnStop calls stopService.
				startService(pIntent);
				bindPlayer();

				// Update the web view that displays description
				updateWebView();

				// Schedule a handler for updating progress
				startPlayProgressUpdater();
			}
		}
	}

	// ----------------- Startup Code end --------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing every pending callback stops the self-reposting progress loop, which would
		// otherwise keep running after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		doUnbindService();
	}

	public void startPlayProgressUpdater() {
		// While the user drags, the bar is left alone so the thumb is not pulled back to the
		// playing position.
		if (!isDragging && mIsBound) {
			int s = mBoundService.getState();
			// State 1 shows the pause icon; state 2 shows the play icon and hides the title
			// spinner; any other state changes nothing here but the loop still reschedules.
			if (s == 1) {
				playButton.setImageResource(R.drawable.pause);
			} else if (s == 2) {
				playButton.setImageResource(R.drawable.play);
				setTitleProgress(false);
			}

			if ((s == 1) || (s == 2)) {
				progressBar.setEnabled(true);
				playButton.setEnabled(true);

				// beforeBufPos holds the position taken just before the last seek, so
				// "Buffering..." stays until the service reports a different position; it starts
				// at -1, so the first poll updates.
				if (beforeBufPos != mBoundService.getPosition()) {
					progressBar.setMax(mBoundService.getDuration());
					progressBar.setProgress(mBoundService.getPosition());
					txtStatus.setText(getFormatTime(mBoundService.getPosition())
							+ "/" + getFormatTime(mBoundService.getDuration()));
					setTitleProgress(false);
				}
			}
		}

		// -- Setup progress update handler to happen again
		Runnable nextUpdate = new Runnable() {
			@Override
			public void run() {
				startPlayProgressUpdater();
			}
		};
		// Reposts itself every 1000 ms whatever happened above, including while still unbound.
		handler.postDelayed(nextUpdate, 1000);
	}

	public void updateWebView() {
		WebView txtDesc = (WebView) findViewById(R.id.ItemDesc);
		// Strips this exact inline white background so the text shows on the transparent WebView.
		itemDesc = itemDesc.replaceAll("background-color: #ffffff;", "");

		// -- If the description has an embedded object, show only the text
		// after it
		String embedSearch = "</object>";
		int embedIndex = itemDesc.indexOf(embedSearch);
		// Only the text after the first "</object>" is shown: for "<object>x</object><p>Hi</p>"
		// the index is 9, endpos is 18 and "<p>Hi</p>" is loaded, with links coloured from
		// link_color.
		if (embedIndex != -1) {
			int endpos = embedIndex + embedSearch.length();
			txtDesc.loadDataWithBaseURL(null, "<style>a{color:"
					+ getResources().getString(R.string.link_color)
					+ ";}</style><font color='white'>"
					+ itemDesc.substring(endpos) + "</font>", "text/html",
					"UTF-8", null);
		} else {
			txtDesc.loadDataWithBaseURL(null, "<font color='white'>" + itemDesc + "</font>",
					"text/html", "UTF-8", null);
		}
		// The transparent background lets the layout behind show through, while the font tags
		// force white text.
		txtDesc.setBackgroundColor(Color.TRANSPARENT);
	}

	// ------------------------------
	// ---------- Player Code ----------
	// ------------------------------

	public void btnStop(View v) {
		// Pauses first when the service reports state 1, then stops the service and closes the
		// viewer whether bound or not.
		if (mIsBound) {
			if (mBoundService.getState() == 1)
				mBoundService.pause();
		}

		stopService(new Intent(this, PlayerService.class));
		finish();
	}

	public void btnPlay(View v) {
		if (mIsBound) {
			try {
				// Toggles: state 1 pauses; any other state enables seeking and calls play().
				// Failures from the service are only logged.
				if (mBoundService.getState() == 1) {
					playButton.setImageResource(R.drawable.play);
					mBoundService.pause();
				} else {
					progressBar.setEnabled(true);
					playButton.setImageResource(R.drawable.pause);
					mBoundService.play();
				}
			} catch (Exception ex) {
				Log.e("TVGP", "play exception: " + ex.toString());
			}
		}
	}

	/**
	 * intLastPos is the last requested seek target in ms; isDragging is true between
	 * onStartTrackingTouch and onStopTrackingTouch.
	 */
	private int intLastPos = -1;
	private int beforeBufPos = -1;
	private boolean isDragging = false;
	private long mID = -1;

	// Seek bar Changed event
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user moves act; progress set by the updater loop arrives with fromUser false and is
		// ignored.
		if (fromUser) {
			intLastPos = progress;

			txtStatus.setText("Seeking to " + getFormatTime(progress));
			if (!isDragging) {
				// Seek right away if touch is a tap instead of a drag
				intLastPos = seekBar.getProgress();

				if (mIsBound) {
					// Records the position before seeking so the updater can tell when playback
					// has moved on.
					beforeBufPos = mBoundService.getPosition();
					mBoundService.seekTo(intLastPos);
				}

				txtStatus.setText("Buffering...");
				// Show Progress bar
				 setTitleProgress(true);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Clearing the flag first lets the updater loop resume moving the bar once the seek below
		// is issued.
		isDragging = false;
		// Seek after user is finished dragging and done making selection
		try {
			intLastPos = seekBar.getProgress();
			if (mIsBound) {
				beforeBufPos = mBoundService.getPosition();
				mBoundService.seekTo(intLastPos);
			}

			txtStatus.setText("Buffering...");
			// Show Progress bar
			setTitleProgress(true);
		} catch (Exception ex) {
			Log.e("TVGP", "Error seeking: " + ex.toString());
		}
	}

	/**
	 * The spinner lives in the custom title layout and is looked up on each call, so a missing
	 * view is only logged.
	 */
	private void setTitleProgress(boolean display) {
		ProgressBar w = (ProgressBar) findViewById(R.id.titleProgressBar);
		if (w != null) {
			if (display)
				w.setVisibility(View.VISIBLE);
			else
				w.setVisibility(View.INVISIBLE);
		} else
			Log.i("TVGP", "null progressbar ");
	}

	/**
	 * Splits milliseconds into h:mm:ss; for 3725000 ms: 3725 s gives seconds 5, minutes 62 % 60 =
	 * 2, hours 1, so "1:02:05".
	 */
	public String getFormatTime(int pos) {
		int seconds = pos / 1000 % 60;
		int minutes = pos / 1000 / 60 % 60;
		int hours = pos / 1000 / 3600;
		return hours + ":" + timeFormat.format(minutes) + ":"
				+ timeFormat.format(seconds);
	}

	/**
	 * Issues a GET for url[0]; the custom redirect handler copies each Location header into gURL,
	 * so after a redirect chain gURL holds its last target. Protocol and I/O errors are logged and
	 * the task still returns "Done".
	 */
	protected class LoadURLTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... url) {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();

				class CustomRedirectHandler extends DefaultRedirectHandler {
					public URI getLocationURI(HttpResponse response,
							HttpContext context) {
						Header h = response.getFirstHeader("location");
						// Runs on the background thread and writes the activity's gURL field
						// directly.
						gURL = h.getValue();

						URI uri = null;
						// A malformed Location value yields a null URI instead of an exception.
						try {
							uri = new URI(h.getValue());
						} catch (URISyntaxException e) {
							// ignored
						}
						return uri;
					}
				}
				RedirectHandler rh = new CustomRedirectHandler();
				httpClient.setRedirectHandler(rh);

				HttpGet httpget = new HttpGet(url[0]);
				httpClient.execute(httpget);
			} catch (ClientProtocolException ex) {
				Log.e("TVGP", "Exception: " + ex.toString());
			} catch (IOException ex) {
				Log.e("TVGP", "Exception: " + ex.toString());
			}
			return "Done";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}

}
