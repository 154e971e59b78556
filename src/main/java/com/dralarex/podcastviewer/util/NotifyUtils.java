/*
 * Shows and removes one ongoing "playing" notification for a feed item. showPlayingNotify posts it
 * under a fixed ID with an intent that opens ItemViewer for the given dbID, and clearPlayingNotify
 * cancels that same ID, so a later show replaces the earlier notification rather than adding a
 * second one.
 */
package com.dralarex.podcastviewer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dralarex.podcastviewer.ItemViewer;
import com.dralarex.podcastviewer.R;

public class NotifyUtils {

	/**
	 * Both methods use this one value, and cancel only removes a notification posted under the
	 * same ID.
	 */
	private static int PLAYINGNOTIFYID = R.layout.itemviewer; // unique notification ID
	
	public static void showPlayingNotify(Context context, String itemTitlestr, String popupMsg, long dbID) {

		NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyintent = new Intent(context, ItemViewer.class);
		notifyintent.putExtra("dbID", dbID); // identifies the feed item to open

		// FLAG_CANCEL_CURRENT replaces an earlier PendingIntent, so the notification opens this dbID.
		PendingIntent sender = PendingIntent.getActivity(context, 0, notifyintent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Null ticker text means the notification appears without scrolling status-bar text.
		Notification notification = new Notification(R.drawable.ic_stat_notify_play, null, 0L); 
		notification.setLatestEventInfo(context, itemTitlestr, popupMsg, sender);
		// Ongoing plus no-clear keep the user from swiping it away, so it stays until cancelled by
		// its ID.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		mManager.notify(PLAYINGNOTIFYID, notification);

	}

	public static void clearPlayingNotify(Context context) {
		// cancel notification
		NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mManager.cancel(PLAYINGNOTIFYID);
	}
}
