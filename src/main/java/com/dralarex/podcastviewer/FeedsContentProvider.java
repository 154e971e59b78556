/*
 * Keeps the feed's items in one SQLite table behind a content provider, and query, insert and
 * delete all reach the database through the helper created in onCreate. A URI with more than one
 * path segment narrows a query to the row whose _id is the last segment and replaces any selection
 * the caller gave. An insert returns CONTENT_URI with the new row id appended. Update changes
 * nothing and reports zero rows, and getType gives no MIME type.
 */
package com.dralarex.podcastviewer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the podcast feed's items: CONTENT_URI for all items, CONTENT_URI/<id> for one.
 */
public class FeedsContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.dralarex.podcastviewer.feedscontentprovider/items");

	private static final String TABLE = "items";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Database version 1 with an empty onUpgrade: SQLiteOpenHelper runs onCreate only when the
		// database file does not exist yet, so a table created earlier keeps its old columns.
		mHelper = new SQLiteOpenHelper(getContext(), "podcast.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// -- pubdate holds milliseconds, stored as a number so it sorts by time
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemtitle TEXT,"
						+ " itemurl TEXT, itemdesc TEXT, subtitle TEXT, pubdate INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// CONTENT_URI has one path segment ("items"), so items/7 has two; the id then takes over
		// the selection, and the query runs "_id = ?" with "7".
		if (uri.getPathSegments().size() > 1) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return mHelper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The URI is not used, so only the selection picks rows; a null selection deletes every
		// item.
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
