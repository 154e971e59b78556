package com.dralarex.podcastviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcastserver.PodcastServer;

/**
 * The start: plays the Android host's part. Serves the sample site (stubs/site) with the
 * stand-in web server, launches FeedList as a phone's launcher would, waits until the feed has
 * loaded and prints the rows that the list shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Resolved against the working directory, so tests must run from the project root.
	 */
	static final Path SITE = Paths.get("stubs/site").toAbsolutePath();

	@Test
	public void start() throws Exception {
		PodcastServer server = new PodcastServer(SITE);
		server.useAsProxy();
		ListView list = launch().getListView();
		for (String row : rows(list))
			System.out.println(row);
		server.stop();
	}

	/** Starts the app's launcher activity and waits until its feed has loaded. */
	static FeedList launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dralarex.podcastviewer");
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		// Fails with a ClassCastException if the manifest's launcher activity is not FeedList.
		FeedList feedList = (FeedList) Robolectric.buildActivity(main, launcher).setup().get();
		waitForLoad(feedList);
		return feedList;
	}

	/** Runs the main thread until the title bar's progress bar hides. */
	static void waitForLoad(FeedList feedList) throws InterruptedException {
		View progress = feedList.findViewById(R.id.titleProgressBar);
		// Sleeping gives the loader's thread time, idling runs what it posted; after 1000 × 10 ms
		// = 10 s it returns with the bar still visible.
		for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The rows as the list shows them: "title | subtitle". */
	static String[] rows(ListView list) {
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) row.findViewById(R.id.toptext)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.bottomtext)).getText();
		}
		return rows;
	}
}
