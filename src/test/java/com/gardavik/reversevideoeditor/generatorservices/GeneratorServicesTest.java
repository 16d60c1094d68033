/*
 * Runs ReverseCreator, TrimCreator, DeleteSection and MP3Creator as startService would and checks
 * what they write to GrandVideo. Each output picture's grey level is mapped back to its source
 * picture index, so order and cuts can be compared with range(). start clears old outputs and
 * notifications and raises Utility.isVideoProcressing as the screens do; the job then works off
 * the main thread, so await polls notification 17 (progress) or 129 (saved) and the flags while
 * idling the main looper. Failures are checked through the "Error!" toast, the released wake lock
 * and an empty output folder.
 */
package com.gardavik.reversevideoeditor.generatorservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gardavik.reversevideoeditor.TestMedia;
import com.gardavik.reversevideoeditor.inapputil.Utility;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameGrabber;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;
import mediastore.ShadowMediaScanner;

/**
 * Runs each generator service as startService would, with the extras its screen sends, on tiny
 * numbered videos (TestMedia): picture i has level 20 + 10 * i, the sound is a tone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class GeneratorServicesTest {

	/**
	 * Inputs go to a fresh folder per test; outputs go to external storage instead and are cleared
	 * by start.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private NotificationManager manager;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		MediaStoreProvider.register();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		// Both flags are static and read by the services, so they are reset before every test.
		Utility.isVideoProcressing = false;
		Utility.isCancelProgress = false;
	}

	/** 20 pictures at 10 fps: 2 s, pictures 0..19. */
	private File video(String name, boolean withSound) throws Exception {
		// Picture i starts at i × 100 ms, so a window in ms maps to picture indexes by dividing by
		// 100: 500 to 1500 ms covers pictures 5 to 15.
		return TestMedia.makeVideo(folder.newFile(name), 20, 10, withSound);
	}

	/** The intent ReverseVideoFragment and TrimVideoFragment.generateVideo send for a landscape video. */
	private Intent edit(Class<?> service, File video, int start, int end, int speed, File music,
			int audioOption, int musicPosition) {
		// audioUri may be null; audioOption 1 keeps the video's sound, 2 drops it, and 3 takes
		// music from musicPosition, as the tests below show.
		return new Intent(context, service).putExtra("videoUri", video.getPath())
				.putExtra("orientation", 0).putExtra("audioUri", music == null ? null : music.getPath())
				.putExtra("audioOption", audioOption).putExtra("videoSpeed", speed)
				.putExtra("musicPosition", musicPosition).putExtra("startTime", start)
				.putExtra("endTime", end);
	}

	/** Raises the flag as the screens do and starts the service on its own worker thread. */
	private ServiceController<? extends Service> start(Class<? extends Service> service, Intent intent) {
		// Removes earlier outputs, so the folder afterwards holds only this job's file; run
		// asserts that exactly one is there.
		for (File old : outputs()) {
			old.delete();
		}
		// Clears notifications, so await cannot see a 129 left by an earlier job.
		manager.cancelAll();
		Utility.isVideoProcressing = true;
		// onStartCommand is called with flags 0 and start id 1.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** Runs the job to its saved notice and returns what it wrote. */
	private File run(Class<? extends Service> service, Intent intent) throws Exception {
		start(service, intent);
		// 129 is the saved notice; the job counts as done once it is posted.
		await(() -> notifications.getNotification(129) != null);
		// The service has to lower the flag by the time the job has saved.
		assertFalse(Utility.isVideoProcressing);
		assertEquals(1, outputs().length);
		return outputs()[0];
	}

	private static File[] outputs() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "GrandVideo").listFiles();
		// listFiles gives null when GrandVideo is missing or is a plain file, and that becomes an
		// empty array.
		return files == null ? new File[0] : files;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 500 polls of 20 ms, about 10 s; the final assertTrue makes a timeout fail here.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** The made picture each picture of the file comes from, in order. */
	private static List<Integer> pictures(File file) throws Exception {
		List<Integer> pictures = new ArrayList<Integer>();
		for (int level : TestMedia.levels(file.getPath())) {
			pictures.add(TestMedia.pictureIndex(level));
		}
		return pictures;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> range = new ArrayList<Integer>();
		// Steps by the sign of to - from and includes both ends: range(15, 5) is 15, 14 … 5 and
		// range(5, 15) counts up. Equal ends make the loop stop at once and give an empty list.
		for (int i = from; i != to + Integer.signum(to - from); i += Integer.signum(to - from)) {
			range.add(i);
		}
		return range;
	}

	private static double frameRate(File file) throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
		grabber.start();
		double rate = grabber.getFrameRate();
		grabber.release();
		return rate;
	}

	private static String text(Notification notification) {
		// The notification's body text, as set in its extras.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void reverseWritesTheWindowBackwardsWithItsSoundAndNotifies() throws Exception {
		// Window 500 to 1500 ms, speed option 2, no music, sound option 1.
		start(ReverseCreator.class, edit(ReverseCreator.class, video("v.mp4", true), 500, 1500, 2, null, 1, 0));
		// Waits until the progress notice shows a maximum of 100.
		await(() -> notifications.getNotification(17) != null
				&& notifications.getNotification(17).extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100);
		assertTrue(text(notifications.getNotification(17)).startsWith("Processing"));
		await(() -> notifications.getNotification(129) != null);
		assertEquals("Video saved in SD card", text(notifications.getNotification(129)));
		// The progress notice is removed once the saved notice is posted.
		assertNull(notifications.getNotification(17));

		File out = outputs()[0];
		assertTrue(out.getName(), out.getName().matches("GrandVideo_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d{3}\\.mp4"));
		// Pictures 5 (at 500 ms) to 15 (at 1500 ms), last first, at the source's rate.
		assertEquals(range(15, 5), pictures(out));
		// Speed option 2 keeps the source's 10 fps.
		assertEquals(10, frameRate(out), 0.01);
		// About 1.1 s of the source tone, within 0.1 s.
		assertEquals(1.1, TestMedia.soundSeconds(out.getPath()), 0.1);
		assertFalse(Utility.isCancelProgress);
	}

	@Test
	public void trimKeepsExactlyTheWindowWithItsSound() throws Exception {
		File out = run(TrimCreator.class, edit(TrimCreator.class, video("v.mp4", true), 500, 1500, 2, null, 1, 0));
		// Kept forward and with both ends, so 11 pictures.
		assertEquals(range(5, 15), pictures(out));
		assertEquals(1.05, TestMedia.soundSeconds(out.getPath()), 0.1);
		assertEquals("Video saved in SD card", text(notifications.getNotification(129)));
	}

	@Test
	public void deleteKeepsAllButTheWindow() throws Exception {
		File out = run(DeleteSection.class, edit(DeleteSection.class, video("v.mp4", true), 500, 1500, 2, null, 1, 0));
		// Pictures 5 to 15 are cut, leaving 0 to 4 and 16 to 19, which is 9 pictures.
		List<Integer> kept = range(0, 4);
		kept.addAll(range(16, 19));
		assertEquals(kept, pictures(out));
		assertEquals(0.95, TestMedia.soundSeconds(out.getPath()), 0.1);
	}

	@Test
	public void windowsReachingTheVideoEndsKeepTheEndPictures() throws Exception {
		File video = video("v.mp4", false);
		// A full 0 to 2000 ms window reverses all 20 pictures; deleting 0 to 1000 ms keeps 11 to
		// 19, and deleting 1000 to 2000 ms keeps 0 to 9, so picture 10 goes in both cuts.
		assertEquals(range(19, 0), pictures(run(ReverseCreator.class, edit(ReverseCreator.class, video, 0, 2000, 2, null, 1, 0))));
		assertEquals(range(11, 19), pictures(run(DeleteSection.class, edit(DeleteSection.class, video, 0, 1000, 2, null, 1, 0))));
		assertEquals(range(0, 9), pictures(run(DeleteSection.class, edit(DeleteSection.class, video, 1000, 2000, 2, null, 1, 0))));
	}

	@Test
	public void speedOptionsSetTheOutputFrameRate() throws Exception {
		File video = TestMedia.makeVideo(folder.newFile("v.mp4"), 20, 15, false);
		// Output frame rates for speed options 0 to 4 on a 15 fps source: 60, 45, 15, 10 and 4.
		double[] rates = { 60, 45, 15, 10, 4 };
		for (int speed = 0; speed < rates.length; speed++) {
			File out = run(TrimCreator.class, edit(TrimCreator.class, video, 0, 1000, speed, null, 1, 0));
			assertEquals("speed " + speed, rates[speed], frameRate(out), 0.01);
		}
	}

	@Test
	public void soundOptionsTakeTheMusicFromItsPositionOrNone() throws Exception {
		// 2 s of music from 1500 ms: only its last 0.5 s is there for the 2 s window.
		File out = run(TrimCreator.class, edit(TrimCreator.class, video("v.mp4", false), 0, 2000, 2, video("m.mp4", true), 3, 1500));
		// Sound option 3 takes the music from m.mp4 while the pictures stay whole.
		assertEquals(range(0, 19), pictures(out));
		assertEquals(0.5, TestMedia.soundSeconds(out.getPath()), 0.1);
		// The video's own sound is left out.
		out = run(ReverseCreator.class, edit(ReverseCreator.class, video("s.mp4", true), 0, 1000, 2, null, 2, 0));
		assertEquals(0, TestMedia.soundSeconds(out.getPath()), 0.01);
	}

	/** The intent Mp3ConverterFragment sends. */
	private Intent mp3(File video, int start, int end) {
		// MP3Creator reads "videoSource", not the "videoUri" key the video jobs use.
		return new Intent(context, MP3Creator.class).putExtra("videoSource", video.getPath())
				.putExtra("startTime", start).putExtra("endTime", end);
	}

	@Test
	public void mp3WritesTheWindowsSoundWithoutPictures() throws Exception {
		File out = run(MP3Creator.class, mp3(video("v.mp4", true), 500, 1500));
		assertTrue(out.getName(), out.getName().startsWith("GrandVideo_") && out.getName().endsWith(".mp3"));
		assertEquals(1.0, TestMedia.soundSeconds(out.getPath()), 0.1);
		// No picture stream is written, so no levels are read back.
		assertEquals(0, pictures(out).size());
		assertEquals("Audio saved in SD card", text(notifications.getNotification(129)));
	}

	@Test
	public void mp3OfAVideoWithoutSoundSaysErrorAndWritesNothing() throws Exception {
		start(MP3Creator.class, mp3(video("v.mp4", false), 500, 1500));
		// No saved notice is posted on failure, so the wait is on the flag.
		await(() -> !Utility.isVideoProcressing);
		assertEquals("Error!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, outputs().length);
	}

	@Test
	public void jobsThatCannotWriteSayErrorOnlyAndEnd() throws Exception {
		List<Class<? extends Service>> services = Arrays.asList(ReverseCreator.class, TrimCreator.class, DeleteSection.class);
		// Above 120 fps the jobs refuse the video.
		File fast = TestMedia.makeVideo(folder.newFile("f.mp4"), 20, 150, false);
		// A file with sound and no pictures gives no picture size to record.
		File sound = folder.newFile("a.mp4");
		// Records 1 s of silence (44100 zero samples at 44100 Hz) into an audio-only file.
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(sound, 1);
		recorder.setFormat("mp4");
		recorder.start();
		recorder.recordSamples(44100, 1, ShortBuffer.wrap(new short[44100]));
		recorder.stop();
		File video = video("v.mp4", true);
		// A file where the GrandVideo folder should be: the recorder can't start.
		File blocker = new File(Environment.getExternalStorageDirectory(), "GrandVideo");
		// Each input runs against each of the three services, nine runs in all; the blocker is
		// made only before the good video, so the first two inputs fail for their own reasons.
		for (File input : Arrays.asList(fast, sound, video)) {
			if (input == video) {
				blocker.delete();
				// Must succeed, or the good video would write normally.
				assertTrue(blocker.createNewFile());
			}
			for (Class<? extends Service> service : services) {
				failsWithError(service, edit(service, input, 0, 500, 2, null, 1, 0));
			}
		}
		// Removes the blocker, so later tests can create the folder.
		blocker.delete();
	}

	/** The job ends with "Error!" as the last word, also once the service is destroyed, and lets the device sleep. */
	private void failsWithError(Class<? extends Service> service, Intent intent) throws Exception {
		// Cleared first, so a toast from an earlier run cannot satisfy the check.
		ShadowToast.reset();
		ServiceController<? extends Service> job = start(service, intent);
		await(() -> !Utility.isVideoProcressing);
		// Destroying the service first checks that nothing it does on destroy replaces the
		// "Error!" toast.
		job.destroy();
		// The message names the service and the input, to tell the nine runs apart.
		assertEquals(service.getSimpleName() + " " + intent.getStringExtra("videoUri"), "Error!", ShadowToast.getTextOfLatestToast());
		// The job's wake lock must be released after the failure.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, outputs().length);
	}

	@Test
	public void mp3OfAnEmptyWindowIsSaved() throws Exception {
		// Start equals end, so the progress is over a span of 0.
		run(MP3Creator.class, mp3(video("v.mp4", true), 500, 500));
		assertEquals("Audio saved in SD card", text(notifications.getNotification(129)));
	}

	@Test
	public void cancelStopsARunningJobAndResetsTheFlags() throws Exception {
		// The full 2 s window, so a cancelled job would have fewer than all 20 pictures.
		start(ReverseCreator.class, edit(ReverseCreator.class, video("v.mp4", true), 0, 2000, 2, null, 1, 0));
		await(() -> notifications.getNotification(17) != null);
		// The cancel broadcast carries the id of the running job's progress notice, 17.
		context.sendBroadcast(new Intent("com.goldenqueen.cancel").putExtra("notificationId", 17));
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is up right after the broadcast is handled, before the job has stopped.
		assertTrue(Utility.isCancelProgress);
		await(() -> notifications.getNotification(129) != null);
		// The stopped job lowers both flags.
		assertFalse(Utility.isCancelProgress);
		assertFalse(Utility.isVideoProcressing);
		List<Integer> written;
		// A cancel can land before any stream is written, so the grabber may fail to open the
		// file; that counts as zero pictures.
		try {
			written = pictures(outputs()[0]);
		} catch (FrameGrabber.Exception noStreamWritten) {
			written = Arrays.asList();
		}
		// Fewer than 20 pictures shows the job stopped before the end.
		assertTrue(written.toString(), written.size() < 20);
	}
}
