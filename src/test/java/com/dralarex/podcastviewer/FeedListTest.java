/*
 * Robolectric tests that drive the feed list through a local HTTP server set as the app's proxy:
 * launching, reloading, the options menu and the long-press play or download menu. Each test
 * either serves the sample site at Start.SITE or writes a small RSS feed into a temporary folder
 * with site(). serve() stops any running server before starting the next, and stopServer ends the
 * last one after each test. The helpers lay out the list so that a row can be long-pressed, read
 * the menu's first two titles, and run the DownloadService that the menu started until it stops
 * itself.
 */
package com.dralarex.podcastviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import podcastserver.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PodcastServer server;

	/**
	 * The rows Start.rows gives for the sample site, newest first, each as "title | subtitle".
	 */
	static final String[] SAMPLE_ROWS = { "Episode 3: Embedded | Published on 2026-12-03",
			"Episode 2: No Subtitle | Published on 2026-12-02",
			"Episode 1: Welcome | Welcome to the show" };

	/**
	 * Only one server listens at a time, and the proxy properties are pointed at the new server's
	 * port.
	 */
	void serve(Path site) throws Exception {
		if (server != null)
			server.stop();
		server = new PodcastServer(site);
		server.useAsProxy();
	}

	/** Serves a feed of the given items, each "title|day of December 2026|enclosure url". */
	void site(String... items) throws Exception {
		StringBuilder feed = new StringBuilder("<rss><channel><title>Test</title>");
		for (String item : items) {
			// The -1 limit keeps trailing empty fields, so "Episode 4|04|" splits into three
			// fields with f[2] empty; without the limit the split would give two fields and f[2]
			// would throw.
			String[] f = item.split("\\|", -1);
			// The day goes into a fixed weekday, month, year and time, and the enclosure element
			// is left out when the url field is empty.
			feed.append("<item><title>" + f[0] + "</title><pubDate>Mon, " + f[1]
					+ " Dec 2026 10:00:00 GMT</pubDate>"
					+ (f[2].isEmpty() ? "" : "<enclosure url=\"" + f[2] + "\"/>") + "</item>");
		}
		// A new temporary folder for each call lets one test serve several feeds one after
		// another.
		Path site = folder.newFolder().toPath();
		Files.writeString(site.resolve("feed.xml"), feed + "</channel></rss>");
		serve(site);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void listsTheFeedNewestFirst() throws Exception {
		serve(Start.SITE);
		assertArrayEquals(SAMPLE_ROWS, Start.rows(Start.launch().getListView()));
	}

	@Test
	public void unreachableFeedShowsErrorAndHidesProgress() throws Exception {
		// The proxy settings still point at the stopped server's port, so the feed request fails.
		serve(Start.SITE);
		server.stop();
		FeedList feedList = Start.launch();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading podcast feed"));
		assertEquals(View.INVISIBLE, feedList.findViewById(R.id.titleProgressBar).getVisibility());
		assertEquals(0, feedList.getListView().getCount());
	}

	@Test
	public void laterStartAddsNewItemsUntilTheFirstStoredOne() throws Exception {
		serve(Start.SITE);
		Start.launch().finish();
		// Episode 0 carries the latest day of all but comes after Episode 3, which is already
		// stored; 4 rows rather than 5 show that adding stops at the first stored item, whatever
		// the dates.
		site("Episode 4|04|", "Episode 3: Embedded|03|", "Episode 0|30|");
		String[] rows = Start.rows(Start.launch().getListView());
		assertEquals(4, rows.length);
		assertEquals("Episode 4 | Published on 2026-12-04", rows[0]);
		assertEquals(SAMPLE_ROWS[2], rows[3]);
	}

	@Test
	public void reloadClearsAndLoadsAgain() throws Exception {
		serve(Start.SITE);
		FeedList feedList = Start.launch();
		// The new feed is served before the reload, so after the reload the list must hold only
		// this item.
		site("Only|05|");
		shadowOf(feedList).clickMenuItem(R.id.OptionsReload);
		Start.waitForLoad(feedList);
		assertArrayEquals(new String[] { "Only | Published on 2026-12-05" },
				Start.rows(feedList.getListView()));
	}

	@Test
	public void menuOpensHelpAndChangesAndQuits() throws Exception {
		// An empty feed is enough, because these menu items need no rows.
		site();
		FeedList feedList = Start.launch();
		shadowOf(feedList).clickMenuItem(R.id.OptionsHelp);
		Intent help = shadowOf(feedList).getNextStartedActivity();
		TextView info = Robolectric.buildActivity(InfoActivity.class, help).setup().get()
				.findViewById(R.id.infotext4);
		// The help screen's fourth text must hold exactly one link and be clickable through
		// LinkMovementMethod.
		assertEquals(1, ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class).length);
		assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);

		shadowOf(feedList).clickMenuItem(R.id.OptionsChanges);
		Intent changes = shadowOf(feedList).getNextStartedActivity();
		assertEquals(ChangesActivity.class.getName(), changes.getComponent().getClassName());
		Robolectric.buildActivity(ChangesActivity.class, changes).setup();

		shadowOf(feedList).clickMenuItem(R.id.OptionsQuit);
		assertTrue(feedList.isFinishing());
	}

	@Test
	public void itemWithoutUrlOrRowCannotPlayOrDownload() throws Exception {
		// Row 0 has no enclosure url; row 1 has a url, but its database row is deleted below.
		site("No Url|06|", "Gone|05|http://podcast.example.com/gone.mp3");
		FeedList feedList = Start.launch();
		ListView list = feedList.getListView();
		shadowOf(list).performItemClick(0);
		ItemViewer viewer = Robolectric.buildActivity(ItemViewer.class,
				shadowOf(feedList).getNextStartedActivity()).setup().get();
		assertEquals("Error: Cannot locate media file.",
				((TextView) viewer.findViewById(R.id.ItemStatus)).getText().toString());
		assertTrue(viewer.isFinishing());

		// The loop below still long-presses this item's position in the list.
		feedList.getContentResolver().delete(FeedsContentProvider.CONTENT_URI, "itemtitle = ?",
				new String[] { "Gone" });
		// For both rows the menu offers streaming and download, and the service started by item 1
		// must still stop itself.
		for (int position = 0; position < 2; position++) {
			AlertDialog menu = longPress(list, position);
			assertEquals("Stream from Internet, Download to SD Card", titles(menu));
			shadowOf(menu).clickOnItem(1);
			runDownloadService(feedList);
		}
	}

	/** Long-presses a row and returns the context menu that opens. */
	static AlertDialog longPress(ListView list, int position) {
		// Measuring and laying out at a fixed 480 by 800 creates the row views; before layout,
		// getChildAt has no row to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(position));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String titles(AlertDialog menu) {
		ListAdapter items = menu.getListView().getAdapter();
		// Only the first two items are read and joined with ", ", the form the assertions compare
		// against.
		return items.getItem(0) + ", " + items.getItem(1);
	}

	/** Plays the host: runs the DownloadService that the menu started, until it stops itself. */
	static void runDownloadService(FeedList feedList) throws InterruptedException {
		// The test host records the started service without running it, so it is built and started
		// here by hand.
		Intent started = shadowOf(feedList).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, started).create().startCommand(0, 1);
		// IntentService does its work on a worker thread, so this polls up to 1000 times at 10 ms,
		// about ten seconds; the assertion after it fails if the service never stopped.
		for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(10);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@Test
	public void longPressMenuDownloadsThenDeletes() throws Exception {
		serve(Start.SITE);
		FeedList feedList = Start.launch();
		ListView list = feedList.getListView();
		File file = new File(Environment.getExternalStorageDirectory(), "Podcasts/episode1.mp3");

		// Position 2 is the oldest sample row, and its enclosure is the site's
		// episodes/episode1.mp3, as the byte comparison below shows.
		AlertDialog menu = longPress(list, 2);
		assertEquals("Stream from Internet, Download to SD Card", titles(menu));
		shadowOf(menu).clickOnItem(1);
		runDownloadService(feedList);
		assertArrayEquals(Files.readAllBytes(Start.SITE.resolve("episodes/episode1.mp3")),
				Files.readAllBytes(file.toPath()));

		// With the file now on the card, the same row offers the SD-card actions, and its second
		// item deletes the file.
		menu = longPress(list, 2);
		assertEquals("Play from SD Card, Delete from SD Card", titles(menu));
		shadowOf(menu).clickOnItem(1);
		runDownloadService(feedList);
		assertFalse(file.exists());

		// With the server stopped and the file gone, item 1 starts a download that fails;
		// DownloadService deletes the partial file, so none may remain.
		server.stop();
		shadowOf(longPress(list, 2)).clickOnItem(1);
		runDownloadService(feedList);
		assertFalse(file.exists());
	}
}
