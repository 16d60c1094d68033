/*
 * Stand-in for the device's media store (no media provider answers under Robolectric): a provider
 * for the "media" authority over SQLite, with the external video and audio tables. Queries honour
 * the projection, the selection with its arguments and the sort order; a uri that ends in a row
 * id answers that row only.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

	private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
			+ " _display_name TEXT, title TEXT, mime_type TEXT, artist TEXT, _size INTEGER,"
			+ " duration INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
			+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)";

	private SQLiteDatabase database;

	/** Answers the "media" authority in this Robolectric run. */
	public static void register() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE video" + COLUMNS);
		database.execSQL("CREATE TABLE audio" + COLUMNS);
		return true;
	}

	// content://media/external/video/media[/id] is the table "video".
	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (uri.getPathSegments().size() > 3) {
			selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = uri.getLastPathSegment();
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		return database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, database.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
