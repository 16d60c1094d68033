package com.gardavik.reversevideoeditor.inapputil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Flags shared by the screens, the generator services and the cancel receiver, and the path
 * lookup for picked items.
 */
public class Utility {

	// Raised when a job starts; the services clear it when they end.
	public static volatile boolean isVideoProcressing = false;

	// Set by the notification's Cancel action; the running job stops and clears it.
	public static volatile boolean isCancelProgress = false;

	/**
	 * The file path behind a picked item: MediaStore's data column, or the uri's own path where no
	 * row answers, as for a file:// uri.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return contentUri.getPath();
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			return contentUri.getPath();
		} finally {
			cursor.close();
		}
	}
}
