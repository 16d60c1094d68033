package com.gardavik.reversevideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardavik.reversevideoeditor.inapputil.Utility;

import java.io.File;
import java.lang.reflect.Field;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Reverse, Trim and MP3 screens as the home menu opens them, the range bar, and AudioScreen. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

	private static final String VIDEO = "/sdcard/DCIM/clip.mp4", SHORT = "/sdcard/DCIM/short.mp4",
			TEXT = "/sdcard/DCIM/notes.txt", CANNOT = "Error!, Please check the selected video";
	private static final String[] EXTRAS = { "videoUri", "startTime", "endTime", "videoSpeed", "orientation",
			"audioUri", "audioOption", "musicPosition" };
	private MainActivity activity;
	private ShadowActivity.IntentForResult audioRequest;

	@Before
	public void setUp() throws Exception {
		Field preference = Preference.class.getDeclaredField("preference");
		preference.setAccessible(true);
		preference.set(null, null);
		Utility.isVideoProcressing = false;
		media(VIDEO, 10000);
		media(SHORT, 500);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void media(String path, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String labels() {
		return text(R.id.left_pointer) + " " + text(R.id.middle_pointer) + " " + text(R.id.right_pointer);
	}

	/** Picks the item as the picker answers. */
	private void choose(Uri item) {
		click(R.id.selectVideoBtn);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(item));
		idle();
	}

	/** Picks the video; then the VideoView reports it prepared. */
	private void pick(String path, int videoViewId) throws Exception {
		choose(Uri.fromFile(new File(path)));
		MediaPlayer.OnPreparedListener listener = shadowOf((VideoView) activity.findViewById(videoViewId))
				.getOnPreparedListener();
		if (listener != null) {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(path);
			player.prepare();
			listener.onPrepared(player);
		}
	}

	private static void touch(View view, int action, float x) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 20, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Lays the bar out with 1000 px between the thumbs' end stops; returns the x of a value. */
	private static float x(RangeSeekBar bar, float value, float max) {
		int radius = (int) (10 * bar.getResources().getDisplayMetrics().density);
		if (bar.getWidth() != 1000 + 2 * radius) {
			bar.measure(View.MeasureSpec.makeMeasureSpec(1000 + 2 * radius, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
			bar.layout(0, 0, 1000 + 2 * radius, 40);
		}
		return radius + value / max * 1000;
	}

	/** Drags a thumb of the bar: the labels follow and the preview seeks to where it stops. */
	private void drag(int barId, int videoViewId, float from, float to, String labels) {
		RangeSeekBar bar = (RangeSeekBar) activity.findViewById(barId);
		touch(bar, MotionEvent.ACTION_DOWN, x(bar, from, 10000));
		touch(bar, MotionEvent.ACTION_MOVE, x(bar, to, 10000));
		touch(bar, MotionEvent.ACTION_UP, x(bar, to, 10000));
		assertEquals(labels, labels());
		assertEquals((int) to, ((VideoView) activity.findViewById(videoViewId)).getCurrentPosition());
	}

	/** Opens a screen from the home menu and picks the ten-second video: the bar spans it. */
	private void openWithVideo(int button, int videoViewId) throws Exception {
		click(button);
		pick(VIDEO, videoViewId);
		assertEquals("00:00 00:10 00:10", labels());
	}

	/** The started service's class and the named extras, "name=value" each. */
	private String started(String... keys) {
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		StringBuilder out = new StringBuilder(service.getComponent().getShortClassName());
		for (String key : keys) {
			out.append(' ').append(key).append('=').append(service.getExtras().get(key));
		}
		return out.toString();
	}

	/** Generate's job ends on the home menu with the processing flag raised. */
	private void assertBackHome() {
		idle();
		assertNotNull(activity.findViewById(R.id.reverseButton));
		assertTrue(Utility.isVideoProcressing);
		Utility.isVideoProcressing = false;
	}

	private boolean checked(Dialog dialog, int id) {
		return ((Checkable) dialog.findViewById(id)).isChecked();
	}

	@Test
	public void reverseSpansTheVideoDragsTheEndAndSendsWindowAndSpeed() throws Exception {
		openWithVideo(R.id.reverseButton, R.id.reveseVideoView);
		drag(R.id.seek_bar, R.id.reveseVideoView, 10000, 6000, "00:00 00:06 00:06");

		click(R.id.selectSpeedBtn);
		Dialog speed = ShadowDialog.getLatestDialog();
		assertTrue(checked(speed, R.id.radio_original));
		speed.findViewById(R.id.radio_slow).performClick();
		speed.findViewById(R.id.closespeeddialog).performClick();
		click(R.id.selectSpeedBtn);
		assertTrue(checked(ShadowDialog.getLatestDialog(), R.id.radio_slow));

		click(R.id.generateBtn);
		assertEquals(".generatorservices.ReverseCreator videoUri=" + VIDEO + " startTime=0 endTime=6000"
				+ " videoSpeed=3 orientation=0 audioUri=null audioOption=1 musicPosition=0",
				started(EXTRAS));
		assertBackHome();
	}

	@Test
	public void trimDragsTheStartThenTrimOrDeleteStartsItsService() throws Exception {
		openWithVideo(R.id.trimButton, R.id.editVideoView);
		drag(R.id.seek_bar, R.id.editVideoView, 0, 3000, "00:03 00:07 00:10");
		click(R.id.generateBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.radio_trim).performClick();
		assertEquals(".generatorservices.TrimCreator videoUri=" + VIDEO + " startTime=3000 endTime=10000"
				+ " videoSpeed=2 orientation=0 audioUri=null audioOption=1 musicPosition=0", started(EXTRAS));
		assertBackHome();

		openWithVideo(R.id.trimButton, R.id.editVideoView);
		click(R.id.generateBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.radio_delete).performClick();
		assertEquals(".generatorservices.DeleteSection", started());
		assertBackHome();
	}

	@Test
	public void mp3SendsTheWindowOfTheVideo() throws Exception {
		openWithVideo(R.id.mp3Button, R.id.mp3VideoView);
		drag(R.id.mp3_seek_bar, R.id.mp3VideoView, 0, 2000, "00:02 00:08 00:10");
		drag(R.id.mp3_seek_bar, R.id.mp3VideoView, 10000, 9000, "00:02 00:07 00:09");
		click(R.id.convertMusicBtn);
		assertEquals(".generatorservices.MP3Creator videoSource=" + VIDEO + " startTime=2000 endTime=9000",
				started("videoSource", "startTime", "endTime"));
		assertBackHome();
	}

	@Test
	public void generateRefusesNoVideoAShortOneAndOneThatCannotBeOpened() throws Exception {
		MediaStoreProvider.register();
		ContentValues row = new ContentValues();
		row.put("_display_name", "clip.mp4");
		Uri noPath = activity.getContentResolver().insert(Uri.parse("content://media/external/video/media"), row);
		int[][] screens = { { R.id.reverseButton, R.id.reveseVideoView, R.id.generateBtn },
				{ R.id.trimButton, R.id.editVideoView, R.id.generateBtn },
				{ R.id.mp3Button, R.id.mp3VideoView, R.id.convertMusicBtn } };
		for (int[] screen : screens) {
			click(screen[0]);
			click(screen[2]);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please select a video"));
			// A file that is no video: the probe player, or on MP3 the VideoView, cannot open it.
			// MP3 also gets an item with no file path first.
			if (screen[0] == R.id.mp3Button) {
				choose(noPath);
				assertEquals(CANNOT, ShadowToast.getTextOfLatestToast());
			}
			choose(Uri.fromFile(new File(TEXT)));
			if (screen[0] == R.id.mp3Button) {
				shadowOf((VideoView) activity.findViewById(screen[1])).getOnErrorListener().onError(null, 1, 0);
			}
			assertEquals(CANNOT, ShadowToast.getTextOfLatestToast());
			click(screen[2]);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please select a video"));
			if (screen[0] != R.id.mp3Button) {
				pick(SHORT, screen[1]);
				assertEquals("Error!", ShadowToast.getTextOfLatestToast());
				assertEquals("00:00 00:00 00:00", labels());
				click(screen[2]);
				assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please select a video"));
			}
			activity.displayView(0);
			idle();
		}
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertTrue(!Utility.isVideoProcressing);
	}

	@Test
	public void touchTakesTheNearerThumbAndReportsTheValueUnderTheFinger() {
		final StringBuilder log = new StringBuilder();
		RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), null);
		bar.setScaleRangeMin(1000);
		bar.setScaleRangeMax(3000);
		bar.setThumbValue(0, 1400);
		bar.setThumbValue(1, 2600);
		bar.setListener(new RangeSeekBar.RangeSeekBarListener() {
			public void onCreate(RangeSeekBar b, int index, float value) {
			}

			public void onSeek(RangeSeekBar b, int index, float value) {
				log.append(" seek").append(index).append('@').append((int) value);
			}

			public void onSeekStart(RangeSeekBar b, int index, float value) {
				log.append(" start").append(index).append('@').append((int) value);
			}

			public void onSeekStop(RangeSeekBar b, int index, float value) {
				log.append(" stop").append(index).append('@').append((int) value);
			}
		});
		// x(v, 2000) is the place of 1000 + v on this scale.
		touch(bar, MotionEvent.ACTION_DOWN, x(bar, 900, 2000));
		touch(bar, MotionEvent.ACTION_MOVE, x(bar, 500, 2000));
		touch(bar, MotionEvent.ACTION_MOVE, -50);
		touch(bar, MotionEvent.ACTION_UP, -50);
		touch(bar, MotionEvent.ACTION_DOWN, x(bar, 1100, 2000));
		touch(bar, MotionEvent.ACTION_MOVE, x(bar, 2500, 2000));
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertEquals(" start0@1400 seek0@1500 seek0@1000 stop0@1000 start1@2600 seek1@3000 stop1@3000",
				log.toString());
		// Both thumbs on one spot: a touch left of it takes the start, else the end.
		bar.setThumbValue(0, 2000);
		bar.setThumbValue(1, 2000);
		touch(bar, MotionEvent.ACTION_DOWN, x(bar, 900, 2000));
		touch(bar, MotionEvent.ACTION_DOWN, x(bar, 1100, 2000));
		assertTrue(log.toString().endsWith(" start0@2000 start1@2000"));
	}

	/** Music opens AudioScreen with the screen's current values. */
	private AudioScreen openAudioScreen() {
		click(R.id.selectMusicBtn);
		audioRequest = shadowOf(activity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(AudioScreen.class, audioRequest.intent).setup().get();
	}

	/** Hands AudioScreen's result back to the screen that opened it. */
	private void close(AudioScreen screen) {
		shadowOf(activity).receiveResult(audioRequest.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	@Test
	public void audioScreenChoicesComeBackToReverseAndAreSent() throws Exception {
		MediaStoreProvider.register();
		ContentValues row = new ContentValues();
		row.put("_data", "/sdcard/Music/song.mp3");
		Uri song = activity.getContentResolver().insert(Uri.parse("content://media/external/audio/media"), row);
		openWithVideo(R.id.reverseButton, R.id.reveseVideoView);

		AudioScreen screen = openAudioScreen();
		assertTrue(((Checkable) screen.findViewById(R.id.radio_video_sound)).isChecked());
		screen.findViewById(R.id.chooseMusicBtn).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(song));
		((EditText) screen.findViewById(R.id.musicStart)).setText("7");
		screen.findViewById(R.id.doneBtn).performClick();
		close(screen);

		screen = openAudioScreen();
		assertTrue(((Checkable) screen.findViewById(R.id.radio_music)).isChecked());
		assertEquals("/sdcard/Music/song.mp3 7", ((TextView) screen.findViewById(R.id.musicPath)).getText()
				+ " " + ((TextView) screen.findViewById(R.id.musicStart)).getText());
		screen.findViewById(R.id.radio_no_sound).performClick();
		screen.onBackPressed();
		close(screen);
		click(R.id.generateBtn);
		assertEquals(".generatorservices.ReverseCreator audioUri=/sdcard/Music/song.mp3 audioOption=3"
				+ " musicPosition=7000", started("audioUri", "audioOption", "musicPosition"));
		assertBackHome();

		openWithVideo(R.id.reverseButton, R.id.reveseVideoView);
		screen = openAudioScreen();
		screen.findViewById(R.id.radio_no_sound).performClick();
		screen.findViewById(R.id.doneBtn).performClick();
		close(screen);
		click(R.id.generateBtn);
		assertEquals(".generatorservices.ReverseCreator audioUri=null audioOption=2 musicPosition=0",
				started("audioUri", "audioOption", "musicPosition"));
	}
}
