/*
 * Robolectric tests of playback through ItemViewer and PlayerService, run against the sample site
 * served through a local proxy. The test host does not start or bind services by itself. So open()
 * builds PlayerService, registers its binder for bindService, taps a row, builds the ItemViewer
 * that was started and delivers the start intent to the service by hand. Time moves only when a
 * test idles the main looper, so tick() and longer idles drive the screen's progress updates, the
 * media player's preparation and the end of playback. The media info registered with
 * ShadowMediaPlayer decides whether an episode can be opened, how long it lasts and how long
 * preparation takes.
 */
package com.dralarex.podcastviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.util.DataSource;

import podcastserver.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The enclosure url of the sample's oldest episode, row 2; media info must be registered under
	 * exactly this string for the player to open it.
	 */
	static final String URL = "http://podcast.example.com/episodes/episode1.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private PodcastServer server;
	private FeedList feedList;
	private ServiceController<PlayerService> player;
	private ActivityController<ItemViewer> screen;
	private ItemViewer viewer;
	private Intent started;

	@Before
	public void loadFeed() throws Exception {
		server = new PodcastServer(Start.SITE);
		server.useAsProxy();
		feedList = Start.launch();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Taps a row whose episode the host's media player can open. */
	void tapRow(int position) {
		// MediaInfo(10000, 0) is a 10 second duration with no preparation delay, which gives the
		// status 0:00:00/0:00:10.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		open(position);
	}

	/** Taps a row and plays the host: ItemViewer opens, PlayerService starts and binds. */
	void open(int position) {
		player = Robolectric.buildService(PlayerService.class).create();
		// The binder must be registered before the tap, so that ItemViewer's bindService connects
		// to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayerService.class), player.get().onBind(null));
		shadowOf(feedList.getListView()).performItemClick(position);
		screen = Robolectric.buildActivity(ItemViewer.class,
				shadowOf(feedList).getNextStartedActivity()).setup();
		viewer = screen.get();
		// The start intent is kept so that tests can deliver it again with a later start id.
		started = shadowOf(app).getNextStartedService();
		player.withIntent(started).startCommand(0, 1);
		tick();
	}

	/** Lets a second pass on the main thread: the screen's progress updater runs once. */
	void tick() {
		// Moves the main looper's clock on by one second and runs every task that falls due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	String notificationTitle() {
		return ((ShadowNotification) Shadow.extract(notifications().get(0))).getContentTitle()
				.toString();
	}

	int playImage() {
		ImageButton play = viewer.findViewById(R.id.ItemPlayButton);
		// The button's image is identified by the drawable resource it was created from and
		// compared with R.drawable.play or pause.
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapPlaysPausesAndSeeks() {
		tapRow(2);
		assertEquals("Episode 1: Welcome", ((TextView) viewer.findViewById(R.id.ItemTitle)).getText());
		assertEquals(URL, started.getStringExtra("url"));
		assertEquals("Episode 1: Welcome", started.getStringExtra("title"));
		// The player must get the tapped row's database id; -1 is what a missing extra would read
		// as.
		assertEquals(feedList.getListView().getItemIdAtPosition(2), started.getLongExtra("dbID", -1));
		ImageButton play = viewer.findViewById(R.id.ItemPlayButton);
		assertTrue(play.isEnabled());
		assertEquals("0:00:00/0:00:10", ((TextView) viewer.findViewById(R.id.ItemStatus)).getText());
		assertTrue(shadowOf((WebView) viewer.findViewById(R.id.ItemDesc)).getLastLoadDataWithBaseURL()
				.data.contains("The first episode, 100% new: #1."));

		play.performClick();
		// State 1 is asserted together with the Playing title, and state 2 together with the
		// Paused title.
		assertEquals(1, player.get().getState());
		assertEquals("TVGP Player - Playing", notificationTitle());
		play.performClick();
		assertEquals(2, player.get().getState());
		assertEquals("TVGP Player - Paused", notificationTitle());

		SeekBar seek = viewer.findViewById(R.id.progressbar);
		// The start and stop tracking calls around setProgress act like a drag, and 4000 ms is
		// then asserted as the player's position.
		viewer.onStartTrackingTouch(seek);
		seek.setProgress(4000);
		viewer.onStopTrackingTouch(seek);
		tick();
		assertEquals(4000, player.get().getPosition());
		// Delivering the same episode's intent again as start id 2 must keep both the position and
		// the paused state.
		player.withIntent(started).startCommand(0, 2);
		tick();
		assertEquals(4000, player.get().getPosition());
		assertEquals(2, player.get().getState());
	}

	@Test
	public void endOfEpisodeLeavesPaused() {
		tapRow(2);
		viewer.findViewById(R.id.ItemPlayButton).performClick();
		tick();
		assertEquals(R.drawable.pause, playImage());
		// Twelve seconds runs past the 10 second end, after which the state and the button image
		// are back to paused and play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(2, player.get().getState());
		assertEquals(R.drawable.play, playImage());
	}

	@Test
	public void failedEpisodeOpensWhenSentAgain() {
		open(2); // -- the host's media player can't open the episode yet
		// With no media info the open fails and state 3 is asserted; after the info is registered,
		// resending the intent reaches state 2.
		assertEquals(3, player.get().getState());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		player.withIntent(started).startCommand(0, 2);
		tick();
		assertEquals(2, player.get().getState());
	}

	@Test
	public void leavingWhilePreparingStillPrepares() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
				new ShadowMediaPlayer.MediaInfo(10000, 3000));
		open(2);
		screen.destroy();
		player.unbind();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, player.get().getState());
	}

	@Test
	public void ringingCallPauses() {
		tapRow(2);
		viewer.findViewById(R.id.ItemPlayButton).performClick();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call must pause playback and switch the notification to Paused.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(2, player.get().getState());
		assertEquals("TVGP Player - Paused", notificationTitle());
	}

	@Test
	public void notificationReopensTheItem() throws Exception {
		tapRow(1);
		// The notification's content intent is read back and replayed, so the test can show it
		// reopens this row's viewer.
		Intent reopen = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		ItemViewer again = Robolectric.buildActivity(ItemViewer.class, reopen).setup().get();
		assertEquals("Episode 2: No Subtitle",
				((TextView) again.findViewById(R.id.ItemTitle)).getText());

		// After a reload clears the stored items and loads them again, the same saved intent must
		// make the viewer finish.
		shadowOf(feedList).clickMenuItem(R.id.OptionsReload);
		Start.waitForLoad(feedList);
		assertTrue(Robolectric.buildActivity(ItemViewer.class, reopen).setup().get().isFinishing());
	}

	@Test
	public void stopEndsPlayerAndScreen() {
		tapRow(2);
		viewer.findViewById(R.id.ItemStopButton).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(PlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After the screen is destroyed and the looper is idle, no task may remain scheduled; a
		// zero next time shows that the progress updates have stopped.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		player.destroy();
		assertEquals(0, notifications().size());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// After destroy, a ringing call must write nothing to the log under the TVG tag.
		assertTrue(ShadowLog.getLogsForTag("TVG").isEmpty());
	}

	@Test
	public void downloadedEpisodePlaysFromSdCard() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Podcasts/episode1.mp3");
		// A file already in Podcasts under the url's last path segment makes the player receive
		// the local path instead of the web url.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "episode");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.toString()),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		tapRow(2);
		assertEquals(file.toString(), started.getStringExtra("url"));
	}
}
