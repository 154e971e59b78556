/*
 * Lists podcast episodes stored through FeedsContentProvider, newest first by pubdate, while a
 * background InitTask downloads and parses the RSS feed whose URL comes from a string resource.
 * InitTask hands itself to PodcastHandler as a ProgressUpdater, and its itemLoaded method both
 * reports each item and decides whether parsing should stop. Each added item triggers a requery of
 * the list's cursor on the UI thread. A "fullfeedloaded" flag in the TVGP_Settings preferences is
 * set after a complete parse; while it is set, the next parse stops at the first item that is not
 * added. Tapping a row or choosing stream opens ItemViewer with the row id, and the Reload option
 * wipes the table and parses again from scratch.
 */
package com.dralarex.podcastviewer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.podcastviewer.util.FileUtils;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Acts as its own scroll listener, so the list view's scroll callbacks arrive at the two methods
 * below.
 */
public class FeedList extends ListActivity implements OnScrollListener {

	/**
	 * Static so InitTask can read it; it is set from the app_feedurl string resource in onCreate
	 * before the first task runs.
	 */
	public static String feedURL;
	private DBAdapter mAdapter;
	/**
	 * An AsyncTask can execute only once, so the reload option replaces this instance before
	 * executing again.
	 */
	InitTask loadRSS = new InitTask();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and its layout set afterwards;
		// that title layout holds the progress spinner InitTask hides when it finishes.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.tvgptitle);

		// -- Read podcast feedURL
		feedURL = getResources().getString(R.string.app_feedurl);

		// -- Setup DB Cursor
		Cursor c = managedQuery(FeedsContentProvider.CONTENT_URI, new String[] {
				"_id", "itemtitle", "subtitle",
				"pubdate" }, null, null, "pubdate DESC");

		getListView().setOnScrollListener(this);
		registerForContextMenu(getListView());

		// autoRequery is false, so the list changes only when requery() is called from
		// onProgressUpdate or the reload option.
		mAdapter = new DBAdapter(this.getBaseContext(), c, false);
		setListAdapter(mAdapter);

		// -- Start loading the RSS feed
		loadRSS.execute(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the parsing thread; onCancelled then sets the flag that
		// itemLoaded checks.
		loadRSS.cancel(true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			break;
		case OnScrollListener.SCROLL_STATE_FLING:

			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}

	}

	// ---------- Options Menu code----------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainoptions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.OptionsHelp:
			Intent myIntent = new Intent(getBaseContext(), InfoActivity.class);
			startActivity(myIntent);
			return true;
		case R.id.OptionsChanges:
			Intent changeIntent = new Intent(getBaseContext(),
					ChangesActivity.class);
			startActivity(changeIntent);
			return true;
		case R.id.OptionsReload:
			// Stops a running parse before its table is wiped underneath it.
			loadRSS.cancel(true);
			// -- Set settings to force full reload and clear rss feed

			SharedPreferences settings = getSharedPreferences(
					"TVGP_Settings", MODE_PRIVATE);
			SharedPreferences.Editor settingsEdit = settings.edit();
			// Clearing the flag makes the next parse read the whole feed instead of stopping at
			// the first item already stored.
			settingsEdit.putBoolean("fullfeedloaded", false);
			settingsEdit.commit();

			// -- Remove DB
			getContentResolver().delete(FeedsContentProvider.CONTENT_URI, null,
					null);
			// Requery makes the list show the now empty table.
			mAdapter.getCursor().requery();

			// -- Reload RSS
			loadRSS = new InitTask();
			ProgressBar w = (ProgressBar) findViewById(R.id.titleProgressBar);
			if (w != null)
				w.setVisibility(View.VISIBLE);
			else
				Log.i("TVGP", "null progressbar ");

			// The spinner made visible above is hidden again by onPostExecute.
			loadRSS.execute(this);
			return true;
		case R.id.OptionsQuit:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ----------- Download Context Menu Code ------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feeditemmenu, menu);

		// ainfo.id is the _id of the long-pressed row, as supplied by the cursor adapter.
		AdapterContextMenuInfo ainfo = (AdapterContextMenuInfo) menuInfo;
		String itemurl = FileUtils.getItemLocation(this.getBaseContext(),
				ainfo.id);

		// A non-null location for the row's id switches both entries to SD-card wording; otherwise
		// the internet wording is used.
		if (itemurl != null) {
			menu.findItem(R.id.MenuActionStream).setTitle("Play from SD Card");
			menu.findItem(R.id.MenuActionDownload).setTitle("Delete from SD Card");
		} else {
			menu.findItem(R.id.MenuActionStream).setTitle("Stream from Internet");
			menu.findItem(R.id.MenuActionDownload).setTitle("Download to SD Card");
		}
		menu.setHeaderTitle("Podcast Options");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.MenuActionStream:
			launchPlayer(info.id);
			return true;
		case R.id.MenuActionDownload:
			// The download service receives the item's URL under "url" whichever title the entry
			// showed.
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("url", FileUtils.getItemURL(this.getBaseContext(),
					info.id));
			// Start the download service
			startService(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap opens the same viewer as the Stream entry.
		launchPlayer(id);
	}

	/**
	 * Passes the row _id as "dbID"; ItemViewer reads that key to look the item up.
	 */
	private void launchPlayer(long id) {
		Intent myIntent = new Intent(this, ItemViewer.class);
		Bundle b = new Bundle();
		b.putLong("dbID", id);
		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	/**
	 * Binds the contents of podcast database to listview.
	 */
	private class DBAdapter extends CursorAdapter {
		public DBAdapter(Context context, Cursor c, boolean auto) {
			super(context, c, auto);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(context);
			// A CursorAdapter calls bindView after newView for every shown row, so the text set
			// here is overwritten there.
			View v = li.inflate(R.layout.listitem, parent, false);

			String title = cursor.getString(cursor
					.getColumnIndex("itemtitle"));
			TextView t = (TextView) v.findViewById(R.id.toptext);
			t.setText(title);

			String subtitle = cursor.getString(cursor
					.getColumnIndex("subtitle"));
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			bt.setText(subtitle);

			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			String title = c.getString(c.getColumnIndex("itemtitle"));
			TextView t = (TextView) v.findViewById(R.id.toptext);
			t.setText(title);

			String subtitle = c.getString(c.getColumnIndex("subtitle"));
			// An empty subtitle is replaced by the publication date: pubdate holds epoch
			// milliseconds as text, which Time.set parses and format renders as year-month-day.
			if (subtitle.length() == 0){
				String d = c.getString(c.getColumnIndex("pubdate"));
				Time t2 = new Time();
				t2.set(Long.parseLong(d));
				subtitle="Published on "+t2.format("%Y-%m-%d");
			}
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			bt.setText(subtitle);
		}
	}

	/**
	 * Background Task that loads the podcast SAX XML feed
	 */
	protected class InitTask extends AsyncTask<Context, Long, Integer>
			implements ProgressUpdater {
		// -- Variables used for when feed is loading
		private int STATUS_COMPLETE = 0;
		/**
		 * Results map to outcomes in onPostExecute: complete sets the full-load flag, error shows
		 * a toast, and the SAX result ends with neither.
		 */
		private int STATUS_ERROR = 1;
		private int STATUS_CANCEL = 2;
		/**
		 * Read at the start of each run; decides whether an item that was not added ends the
		 * parse.
		 */
		private boolean mHasLoadedBefore = false;
		/**
		 * Set by onCancelled and checked together with AsyncTask.isCancelled() in itemLoaded.
		 */
		private boolean isCanceled = false;

		@Override
		protected Integer doInBackground(Context... params) {
			// -- If feed has been completely loaded before, stop loading the
			// feed at the first item that is already stored
			mHasLoadedBefore = getSharedPreferences("TVGP_Settings", MODE_PRIVATE).getBoolean(
					"fullfeedloaded", false);

			// Namespace-aware SAX parse of the stream opened from feedURL; PodcastHandler receives
			// this task so it can report items back.
			try {
				URL url = new URL(feedURL);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				PodcastHandler handler = new PodcastHandler(
						getApplicationContext(), this);
				xr.setContentHandler(handler);
				InputStream in = url.openStream();
				try {
					xr.parse(new InputSource(in));
				} finally {
					// Closing in finally releases the connection even when parsing throws.
					in.close();
				}
			} catch (SAXException e) {
				Log.e("TVGP", "SAX Error RSS: " + e.getMessage());
				// A SAX failure returns STATUS_CANCEL, so no toast appears and the full-load flag
				// stays unset.
				return STATUS_CANCEL;
			} catch (Exception e) {
				Log.e("TVGP", "Error loading RSS: " + e.getMessage());
				// Any other failure, such as a malformed URL or no network, returns STATUS_ERROR,
				// which onPostExecute turns into a toast.
				return STATUS_ERROR;
			}

			return STATUS_COMPLETE;
		}

		/**
		 * Updates The status of the task
		 * 
		 * @return If loading should stop
		 */
		@Override
		public boolean itemLoaded(boolean isAdded) {
			// An added item publishes progress so the list requeries on the UI thread. An item
			// that was not added ends the parse only if the full feed was loaded before, so on a
			// first run every item is read even when some already exist. Otherwise the result is
			// whether the task was cancelled.
			if (isAdded) {
				publishProgress();
			} else {
				if (mHasLoadedBefore) {
					return true; // -- Item already stored
				}
			}
			return isCanceled || isCancelled();
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			// Runs on the UI thread, so newly inserted items appear while parsing continues in the
			// background.
			mAdapter.getCursor().requery();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isCanceled = true;
			Log.i("TVGP", "RSS task Canceled");
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == STATUS_ERROR) {
				Toast.makeText(
						FeedList.this.getBaseContext(),
						"Error loading podcast feed, try checking your network connection.",
						Toast.LENGTH_LONG).show();
			}
			Log.i("TVGP", "onPostExecute(): " + result);

			// The spinner is hidden for every result, not only success.
			ProgressBar w = (ProgressBar) findViewById(R.id.titleProgressBar);
			if (w != null)
				w.setVisibility(View.INVISIBLE);
			else
				Log.i("TVGP", "null progressbar ");

			// -- After the feed is successfully loaded remember that the
			// full feed has been loaded
			if (result == STATUS_COMPLETE) {
				// Only a complete parse sets the flag, so later runs stop at the first item
				// already stored.
				SharedPreferences settings = getSharedPreferences("TVGP_Settings",
						MODE_PRIVATE);
				SharedPreferences.Editor settingsEdit = settings.edit();
				settingsEdit.putBoolean("fullfeedloaded", true);
				settingsEdit.commit();
			}
		}
	}
}
