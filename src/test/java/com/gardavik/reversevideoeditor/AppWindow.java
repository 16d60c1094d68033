package com.gardavik.reversevideoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import mediastore.MediaStoreProvider;
import mediastore.ShadowMediaScanner;

/**
 * Starts the app: hosts MainActivity in Robolectric with real graphics and the media store
 * stand-in, writes target/app-window.png, and where there is a display shows the screen in a window
 * that turns clicks into touches (Esc is Back). The host plays the rest of the device: it opens the
 * app's own activities and returns their results, answers a video or music pick with a file
 * chooser, and runs the started services. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = { ShadowMediaScanner.class, RealTabHost.Host.class, RealTabHost.Spec.class })
public class AppWindow {

	public static void main(String[] args) {
		// Asked before Robolectric loads, since it sets java.awt.headless.
		System.setProperty("app.window", String.valueOf(!GraphicsEnvironment.isHeadless()));
		org.junit.runner.Result result = JUnitCore.runClasses(AppWindow.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ShadowActivity.IntentForResult> openedWith = new ArrayList<ShadowActivity.IntentForResult>();
	private final Map<View, String> prepared = new WeakHashMap<View, String>();
	private volatile boolean closed;
	private JLabel screen, status;

	@Test
	public void run() throws Exception {
		MediaStoreProvider.register();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		File png = new File("target/app-window.png");
		final BufferedImage first = render();
		ImageIO.write(first, "png", png);
		System.out.println("Screen written to " + png.getAbsolutePath());
		if (!Boolean.getBoolean("app.window")) {
			return;
		}
		SwingUtilities.invokeAndWait(() -> openWindow(first));
		long last = System.currentTimeMillis();
		while (!closed && !stack.isEmpty()) {
			Runnable event = events.poll(100, TimeUnit.MILLISECONDS);
			if (event != null) {
				event.run();
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			followActivities();
			prepareVideos(top().getWindow().getDecorView());
			final ImageIcon icon = new ImageIcon(render());
			final String toast = ShadowToast.getTextOfLatestToast();
			SwingUtilities.invokeLater(() -> {
				screen.setIcon(icon);
				status.setText(toast == null ? " " : toast);
			});
		}
		SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(screen).dispose());
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The newest window over the top activity (a dialog or a menu), if one is showing. */
	private View overlay() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		View decor = top().getWindow().getDecorView(), overlay = null;
		for (String name : windows.getViewRootNames()) {
			View window = windows.getRootView(name);
			overlay = window == decor ? null : window.isShown() ? window : overlay;
		}
		return overlay;
	}

	/** The top activity, with a showing dialog or menu centred over it. */
	private BufferedImage render() {
		View decor = top().getWindow().getDecorView(), overlay = overlay();
		BufferedImage image = draw(decor);
		if (overlay != null) {
			image.getGraphics().drawImage(draw(overlay), 0, overlayTop(decor, overlay), null);
		}
		return image;
	}

	private static int overlayTop(View decor, View overlay) {
		return Math.max(0, (decor.getHeight() - overlay.getHeight()) / 2);
	}

	private static BufferedImage draw(View view) {
		int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	private void openWindow(BufferedImage first) {
		JFrame frame = new JFrame(RuntimeEnvironment.getApplication().getString(R.string.app_name));
		screen = new JLabel(new ImageIcon(first));
		status = new JLabel(" ");
		MouseAdapter touches = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				screen.requestFocusInWindow();
				touch(MotionEvent.ACTION_DOWN, e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				touch(MotionEvent.ACTION_MOVE, e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				touch(MotionEvent.ACTION_UP, e);
			}
		};
		screen.addMouseListener(touches);
		screen.addMouseMotionListener(touches);
		screen.setFocusable(true);
		screen.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					events.add(() -> {
						View overlay = overlay();
						if (overlay != null) {
							overlay.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
							overlay.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
						} else {
							top().onBackPressed();
						}
					});
				}
			}

			@Override
			public void keyTyped(final KeyEvent e) {
				// Typed text goes to the focused text field; Backspace takes the last character off.
				events.add(() -> {
					View overlay = overlay();
					View focus = (overlay == null ? top().getWindow().getDecorView() : overlay).findFocus();
					if (focus instanceof android.widget.EditText) {
						android.text.Editable text = ((android.widget.EditText) focus).getText();
						if (e.getKeyChar() == '\b') {
							text.delete(Math.max(0, text.length() - 1), text.length());
						} else if (!Character.isISOControl(e.getKeyChar())) {
							text.append(e.getKeyChar());
						}
					}
				});
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closed = true;
			}
		});
		frame.getContentPane().add(screen, BorderLayout.CENTER);
		frame.getContentPane().add(status, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
	}

	private void touch(final int action, MouseEvent e) {
		final float x = e.getX(), y = e.getY();
		events.add(() -> {
			View decor = top().getWindow().getDecorView(), overlay = overlay();
			View target = overlay == null ? decor : overlay;
			float top = overlay == null ? 0 : overlayTop(decor, overlay);
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y - top, 0);
			target.dispatchTouchEvent(event);
			event.recycle();
		});
	}

	/** Opens what the top activity started, closes it when it finishes, and runs started services. */
	private void followActivities() throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		if (started != null) {
			open(started);
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(service);
		}
		if (top().isFinishing()) {
			ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
			ShadowActivity.IntentForResult opener = openedWith.isEmpty() ? null : openedWith.remove(openedWith.size() - 1);
			ShadowActivity shadow = shadowOf(finished.get());
			finished.pause().stop().destroy();
			if (!stack.isEmpty()) {
				if (opener != null && opener.requestCode >= 0) {
					shadowOf(top()).receiveResult(opener.intent, shadow.getResultCode(), shadow.getResultIntent());
				}
				stack.get(stack.size() - 1).resume();
			}
		}
	}

	private void open(ShadowActivity.IntentForResult started) throws Exception {
		Intent intent = started.intent;
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (Intent.ACTION_PICK.equals(target.getAction())) {
				final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
				final int[] answer = new int[1];
				SwingUtilities.invokeAndWait(() -> answer[0] = chooser.showOpenDialog(screen));
				if (answer[0] == JFileChooser.APPROVE_OPTION) {
					String path = chooser.getSelectedFile().getAbsolutePath();
					addMediaInfo(path);
					shadowOf(top()).receiveResult(intent, Activity.RESULT_OK,
							new Intent().setData(Uri.fromFile(new File(path))));
				}
				return;
			}
		}
		if (intent.getComponent() == null) {
			android.widget.Toast.makeText(top(), "No app here for " + intent, android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		if (intent.hasExtra("VideoPath")) {
			addMediaInfo(intent.getStringExtra("VideoPath"));
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.get(stack.size() - 1).pause();
		openedWith.add(started);
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Prepares each VideoView once a video is set, as the device's player would. */
	private void prepareVideos(View view) throws Exception {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			String uri = video.getVideoURIString();
			if (uri != null && !uri.equals(prepared.get(view)) && video.getOnPreparedListener() != null) {
				prepared.put(view, uri);
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(uri);
				player.prepare();
				video.getOnPreparedListener().onPrepared(player);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				prepareVideos(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The host's media player knows a file by the duration read with JavaCV. */
	private static void addMediaInfo(String path) {
		int duration = (int) ShadowMediaScanner.durationMs(path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/** Runs a started IntentService on its own worker thread, as the device would. */
	@SuppressWarnings("unchecked")
	private static void runService(Intent intent) throws Exception {
		Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}
}
