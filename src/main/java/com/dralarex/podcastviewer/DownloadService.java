package com.dralarex.podcastviewer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the item at the "url" extra to Podcasts on the SD card, or deletes it when it is
 * there already.
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		// -- An item with no row or no URL has nothing to download
		if (url == null || url.lastIndexOf("/") < 0)
			return;
		File dir = new File(Environment.getExternalStorageDirectory() + "/Podcasts/");
		File podcast = new File(dir, url.substring(url.lastIndexOf("/")));

		// The same request toggles: a file already there is deleted, not fetched again.
		if (podcast.exists()) {
			podcast.delete();
			return;
		}

		dir.mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(podcast);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			Log.e("TVGP", "Error downloading " + url + ": " + e.toString());
			// Removes a partly written file, so the next request downloads again instead of
			// deleting.
			podcast.delete();
		}
	}
}
