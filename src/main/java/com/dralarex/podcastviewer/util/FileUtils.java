package com.dralarex.podcastviewer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dralarex.podcastviewer.FeedsContentProvider;

import java.io.File;

public class FileUtils {	

	/**
	 * Computes local file path for a feed item.
	 * @param dbID Maps to feed item in database.
	 * @return Null if file does not exist locally.
	 */
	public static String getItemLocation(Context context, long dbID) {	
		String item_url = getItemURL(context, dbID);
		// An item with no row or no URL has no local file.
		if (item_url == null || item_url.lastIndexOf("/") < 0) {
			return null;
		}
		// lastIndexOf keeps the leading slash, so the filename is "/name.mp3".
		String filename = item_url.substring(item_url.lastIndexOf("/"));
		File mediaDir = new File(Environment.getExternalStorageDirectory() + "/Podcasts/");
		File filetosave = new File(mediaDir, filename);

		// Only files already saved under Podcasts on external storage count; nothing is downloaded
		// here.
		if (filetosave.exists()) {
			return filetosave.toString();
		}
		else {
			return null;
		}

	}

	/**
	 * Looks up feed item URL in database from item ID.
	 * @param dbID Maps to feed item in database.
	 * @return Null if no item has this ID.
	 */
	public static String getItemURL(Context context, long dbID) {

		// look up db
		Uri itemlookup = ContentUris.withAppendedId(FeedsContentProvider.CONTENT_URI, dbID);

		Cursor cIndex = context.getContentResolver().query(itemlookup,
				new String[] {"_id", "itemurl"},null, null, null);

		String item_url = null;
		if (cIndex.moveToFirst()) {
			item_url = cIndex.getString(cIndex.getColumnIndex("itemurl"));
		}
		cIndex.close();

		return item_url;

	}
}
