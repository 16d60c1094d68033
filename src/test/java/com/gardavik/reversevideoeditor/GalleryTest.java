/*
 * Drives MainActivity's Gallery screen under Robolectric. Each test writes or inserts media under
 * the GrandVideo folder and lets ShadowMediaScanner index it into the MediaStoreProvider
 * registered before the test. It then opens a tab through the home menu and checks list rows,
 * context menu actions, dialogs, toasts and started intents. Static state shared with the app
 * (Utility's processing and cancel flags, and the cached Preference's in-app flag) is reset around
 * every test so that one test cannot steer the next. Rows that change after a background reload
 * are awaited with waitFor, which keeps idling the main looper between polls.
 */
package com.gardavik.reversevideoeditor;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardavik.reversevideoeditor.generatorservices.MP3Creator;
import com.gardavik.reversevideoeditor.inapputil.Utility;
import com.google.android.gms.ads.InterstitialAd;

import mediastore.MediaStoreProvider;
import mediastore.ShadowMediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The Video and Audio tabs of the home menu's Gallery, and PlayerScreen, over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.Host.class, RealTabHost.Spec.class, ShadowMediaScanner.class })
public class GalleryTest {

	// Fixed base modification time in ms since the epoch, so the dates shown in rows and the
	// newest-first order are predictable; later files add offsets such as 60000 ms.
	private static final long T0 = 1500000000000L;
	// Folder the gallery lists, and where renamed and generated files land; the rename, delete and
	// ringtone tests look for files here.
	private final File dir = new File(Environment.getExternalStorageDirectory(), "GrandVideo");
	private MainActivity activity;

	@Before
	public void reset() {
		// A fresh provider each test, so no rows are left over from an earlier test.
		MediaStoreProvider.register();
		Preference.getPreference(RuntimeEnvironment.getApplication()).setInAppFlag(false);
		// Both flags are static and shared with the generator services; the first and audio tests
		// raise isVideoProcressing on purpose and rely on the tab reloading once it drops.
		Utility.isVideoProcressing = false;
		Utility.isCancelProgress = false;
	}

	/** The upgrade flag lives on in the cached Preference: other test classes expect it unset. */
	@After
	public void clearUpgrade() {
		Preference.getPreference(RuntimeEnvironment.getApplication()).setInAppFlag(false);
	}

	/** Makes a 2 s video with the given modification time and has the scanner index it. */
	private File media(String name, long modified) throws Exception {
		// 40 pictures at 20 fps make the 2 s that rows show as 00:00:02; false writes no sound.
		File file = TestMedia.makeVideo(new File(dir, name), 40, 20, false);
		// Set after writing, because writing the file moves its time; the rows' date and their
		// newest-first order rest on this value.
		file.setLastModified(modified);
		// Null mime types and callback: the tests only need the row to be in the store afterwards.
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[] { file.getPath() }, null, null);
		return file;
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as fragment transactions and list
		// updates, so a click's effects are in place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done answers true or 10 s pass. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms up to a 10 s deadline and does not fail on timeout, so the assertions
		// after each call report what went wrong. Example: a reload that lands after 300 ms ends
		// the loop on about the sixth poll.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Home menu's Gallery button, then tab 0 (Video) or 1 (Audio); answers that tab's list. */
	private ListView openGallery(int tab) {
		// A new MainActivity on each call, kept in the activity field that dataOf and the
		// assertions use.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Granted before the Gallery click, because the home menu asks for storage before it opens
		// a screen.
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.galleryButton).performClick();
		// Lets the transaction to the gallery commit so that its TabWidget exists.
		idle();
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(tab).performClick();
		// Idles again so the chosen tab's content is shown before its list is looked up.
		idle();
		// Tab 0 maps to the video list; any other number maps to the audio list.
		return (ListView) activity.findViewById(tab == 0 ? R.id.PhoneVideoList : R.id.PhoneAudioList);
	}

	private static String text(ListView list, int row, int id) {
		// Reads a child view, so only rows laid out on screen can be read; row 0 is the topmost,
		// which is the newest file.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks a context menu item (0 Play, 1 Share, 2 Rename, 3 Delete, 4 Set As Ringtone). */
	private static void menu(ListView list, int row, int item) {
		// Opens the row's context menu as a long press would; the menu comes up as the latest
		// alert dialog, whose items clickOnItem picks by position.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Presses OK on the latest dialog, with text typed first where it has an input. */
	private static void ok(String typed) {
		// Takes the latest alert dialog, so this must be called straight after the menu action
		// that opened it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (typed != null) {
			((EditText) shadowOf(dialog).getView()).setText(typed);
		}
		// The positive button confirms the rename or delete; idling lets its posted results run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String dataOf(Uri uri) {
		// Resolves a URI the app produced back to its file path; a query that finds no row gives
		// null instead of throwing.
		try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
		}
	}

	@Test
	public void videoTabReloadsWhenJobEndsNewestFirstAndPlaysAndShares() throws Exception {
		// Raised before the tab opens, so the tab shows its empty-list text while the files below
		// are made.
		Utility.isVideoProcressing = true;
		ListView list = openGallery(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textVideoList).getVisibility());
		File older = media("older.mp4", T0);
		File newer = media("newer.mp4", T0 + 60000);
		try (RandomAccessFile pad = new RandomAccessFile(newer, "rw")) {
			// 3 << 19 is 1572864 bytes, which is 1.5 × 1048576; the row therefore reads "1.50 MB",
			// with sizes in units of 1024 × 1024 bytes and two decimals.
			pad.setLength(3 << 19);
		}
		// setLength moved the modification time, so the time is restored before the rescan.
		newer.setLastModified(T0 + 60000);
		// The rescan updates the stored size to the padded length.
		MediaScannerConnection.scanFile(activity, new String[] { newer.getPath() }, null, null);
		// Dropping the flag is what lets the tab reload; waitFor then waits until both rows are
		// laid out.
		Utility.isVideoProcressing = false;
		waitFor(() -> list.getChildCount() == 2);

		assertEquals(View.GONE, activity.findViewById(R.id.textVideoList).getVisibility());
		assertEquals("newer.mp4", text(list, 0, R.id.videoName));
		assertEquals("older.mp4", text(list, 1, R.id.videoName));
		assertEquals("1.50 MB", text(list, 0, R.id.videoSize));
		// The date column uses dd/MM/yy HH:mm:ss in the default time zone; the expected string is
		// built the same way from T0 + 60000.
		assertEquals(new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US).format(new Date(T0 + 60000)),
				text(list, 0, R.id.videoDate));
		assertEquals("00:00:02", text(list, 0, R.id.videoDuration));

		// A plain click on row 1 (older) starts PlayerScreen with that file's path in the
		// "VideoPath" extra.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerScreen.class.getName(), play.getComponent().getClassName());
		assertEquals(older.getPath(), play.getStringExtra("VideoPath"));
		// Context menu item 0 (Play) on row 0 does the same for newer.
		menu(list, 0, 0);
		assertEquals(newer.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("VideoPath"));

		// Share wraps an ACTION_SEND in a chooser; its EXTRA_STREAM is a media store URI, which
		// dataOf turns back into a path.
		menu(list, 0, 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(newer.getPath(), dataOf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void renameAddsCounterOnClashAndKeepsFileOnEmptyNameOrFailedCopy() throws Exception {
		// The same steps run on the video tab and then on the audio tab, using the extension and
		// the name view id of that tab.
		for (int tab = 0; tab < 2; tab++) {
			String ext = tab == 0 ? ".mp4" : ".mp3";
			int name = tab == 0 ? R.id.videoName : R.id.title;
			media("clip" + ext, T0);
			media("clip(1)" + ext, T0 + 1000);
			// Given the latest time, so it is row 0 and the row that every menu call below acts
			// on.
			File other = media("other" + ext, T0 + 2000);
			ListView list = openGallery(tab);
			assertEquals("other" + ext, text(list, 0, name));

			menu(list, 0, 2);
			// With an empty name, no rename happens and the file stays.
			ok("");
			assertTrue(other.exists());
			// No folder "party 12" in GrandVideo: the copy fails and the file stays.
			menu(list, 0, 2);
			ok("party 12/05");
			assertTrue(other.exists());
			assertEquals("Error!, Rename failed", ShadowToast.getTextOfLatestToast());
			menu(list, 0, 2);
			// "clip" + ext and "clip(1)" + ext already exist, so the rename ends as "clip(2)" +
			// ext.
			ok("clip");
			waitFor(() -> list.getCount() == 3 && text(list, 0, name).equals("clip(2)" + ext));

			assertEquals("clip(2)" + ext, text(list, 0, name));
			// The rename copies the file to the new name and then removes the old one.
			assertFalse(other.exists());
			assertTrue(new File(dir, "clip(2)" + ext).exists());
		}
	}

	@Test
	public void deleteRemovesFileAndRowThenShowsEmptyText() throws Exception {
		for (int tab = 0; tab < 2; tab++) {
			File file = media(tab == 0 ? "gone.mp4" : "gone.mp3", T0);
			ListView list = openGallery(tab);
			assertEquals(1, list.getChildCount());

			menu(list, 0, 3);
			// The delete confirmation has no input, so nothing is typed.
			ok(null);
			waitFor(() -> list.getCount() == 0);

			assertFalse(file.exists());
			assertEquals(0, list.getCount());
			// Once no rows are left, the tab shows its empty-list text again.
			assertEquals(View.VISIBLE, activity.findViewById(tab == 0 ? R.id.textVideoList : R.id.textAudioList).getVisibility());
		}
	}

	@Test
	public void audioTabListsServiceMp3OnceJobEndsAndSetsRingtone() throws Exception {
		// Kept outside GrandVideo, so the only row in the audio tab is the job's output; the sound
		// gives MP3Creator audio to write.
		File source = TestMedia.makeVideo(new File(Environment.getExternalStorageDirectory(), "source.mp4"), 40, 20, true);
		Utility.isVideoProcressing = true;
		ListView list = openGallery(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textAudioList).getVisibility());

		Intent job = new Intent(activity, MP3Creator.class).putExtra("videoSource", source.getPath())
				.putExtra("startTime", 0).putExtra("endTime", 2000);
		// Runs MP3Creator with the extras Mp3ConverterFragment sends, for 0 to 2000 ms; the job
		// works off the main thread, so waitFor polls for the row.
		Robolectric.buildService(MP3Creator.class, job).create().startCommand(0, 1);
		waitFor(() -> list.getChildCount() == 1);

		assertEquals(View.GONE, activity.findViewById(R.id.textAudioList).getVisibility());
		String name = text(list, 0, R.id.title);
		assertTrue(name, name.matches("GrandVideo_.*\\.mp3"));
		assertEquals("00:00:02", text(list, 0, R.id.audioDuration));

		// Set As Ringtone copies the file to media/ringtone/myringtone.mp3, stores a row for that
		// path, makes it the default ringtone and shows a toast.
		menu(list, 0, 4);
		File ringtone = new File(Environment.getExternalStorageDirectory(), "media/ringtone/myringtone.mp3");
		assertEquals(new File(dir, name).length(), ringtone.length());
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		assertEquals(ringtone.getPath(), dataOf(set));
		assertEquals("New Rigntone set", ShadowToast.getTextOfLatestToast());

		// A second time the earlier row goes: one row for the path, and it is the ringtone.
		menu(list, 0, 4);
		// Counts the rows for the ringtone path: after two sets there is still exactly one.
		try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_data = ?", new String[] { ringtone.getPath() }, null)) {
			assertEquals(1, rows.getCount());
		}
		assertEquals(ringtone.getPath(), dataOf(RingtoneManager.getActualDefaultRingtoneUri(activity,
				RingtoneManager.TYPE_RINGTONE)));
	}

	/** A row of over 2 GB and with no duration stored, as the media store may list one. */
	@Test
	public void rowOver2GbWithoutDurationShows() throws Exception {
		for (int tab = 0; tab < 2; tab++) {
			// Rows are inserted directly, with no file behind them and no duration column.
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, new File(dir, tab == 0 ? "big.mp4" : "big.mp3").getPath());
			// A long shift is needed here, because the int 3 << 30 overflows to -1073741824;
			// 3221225472 / 1048576 = 3072, shown as "3072.00 MB".
			row.put(MediaStore.MediaColumns.SIZE, 3L << 30);
			RuntimeEnvironment.getApplication().getContentResolver().insert(tab == 0
					? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
			ListView list = openGallery(tab);
			assertEquals("3072.00 MB", text(list, 0, tab == 0 ? R.id.videoSize : R.id.audioSize));
		}
	}

	@Test
	public void playerPlaysGivenFileAndShowsLoadedInterstitialOnlyWithoutUpgrade() throws Exception {
		File video = media("play.mp4", T0);
		ListView list = openGallery(0);
		// Clicking row 0 starts PlayerScreen, and the activity is built from that same intent so
		// it gets the "VideoPath" extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PlayerScreen player = Robolectric.buildActivity(PlayerScreen.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.player));
		assertEquals(video.getPath(), view.getVideoPath());
		// The player starts playback on its own once it is set up.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

		// A one-element array, because the anonymous class can only capture effectively final
		// locals.
		final int[] shown = { 0 };
		// Replaces the static interstitial with one that always reports loaded, so only the
		// upgrade flag decides whether it is shown.
		MainActivity.interstitialAd = new InterstitialAd(player) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void show() {
				shown[0]++;
			}
		};
		// The first completion runs without the upgrade and shows the ad; the second runs after
		// setInAppFlag(true) and does not, giving a count of 1.
		view.getOnCompletionListener().onCompletion(null);
		Preference.getPreference(player).setInAppFlag(true);
		view.getOnCompletionListener().onCompletion(null);
		assertEquals(1, shown[0]);
	}
}
