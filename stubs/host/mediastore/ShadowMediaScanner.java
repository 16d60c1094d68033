/*
 * Stand-in for the device's media scanner (Robolectric's only records the paths and never calls
 * back). For each path it drops the file's row from the media store stand-in and, where the file
 * is there, adds it anew: name, size and dates from the file, duration read with JavaCV. Then it
 * calls the callback with the row's uri, or null for a file that is gone. An .mp3 goes to the
 * audio table, anything else to the video table.
 */
package mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		ContentResolver resolver = context.getContentResolver();
		for (String path : paths) {
			Uri table = path.endsWith(".mp3") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
			Uri uri = null;
			File file = new File(path);
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
				values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
				values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
				values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
				values.put(MediaStore.MediaColumns.DURATION, durationMs(path));
				uri = resolver.insert(table, values);
			}
			if (callback != null) {
				callback.onScanCompleted(path, uri);
			}
		}
	}

	/** The file's duration in ms, read with JavaCV; 0 where it can't be read. */
	public static long durationMs(String path) {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		try {
			grabber.start();
			long duration = grabber.getLengthInTime() / 1000;
			grabber.release();
			return duration;
		} catch (Exception e) {
			return 0;
		}
	}
}
