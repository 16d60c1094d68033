/*
 * Reverses a chosen time window of a video and writes it as a new MP4, optionally with sound.
 * onHandleIntent turns the window's millisecond bounds into frame numbers and opens the recorder.
 * It then starts an ImageGrabber thread that walks the window backwards in packets of up to ten
 * rotated frames and passes them through a three-slot IPLBuffer. The service thread records each
 * packet's frames last to first, so the output plays in reverse, and then appends sound forward:
 * the video's own track when audioOption is 1, or a music file from a given position when it is 3.
 * Static frame counters feed a progress notification thread, and releaseResource drains the queue,
 * joins the grabber and closes everything before the file is handed to the media scanner.
 */
package com.gardavik.reversevideoeditor.generatorservices;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.gardavik.reversevideoeditor.MainActivity;
import com.gardavik.reversevideoeditor.R;
import com.gardavik.reversevideoeditor.inapputil.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ReverseCreator extends IntentService {

	private PowerManager.WakeLock wakeLock;
	/**
	 * Frames not yet recorded. createCustomNotification sets it to the total, the recorder loop
	 * lowers it by one per packet slot, and the progress thread reads it.
	 */
	public static int processingFrame;
	/**
	 * Number of frames in the window (endTime - startTime). It is the divisor for the progress
	 * percentage and the frame count for the music length.
	 */
	public static int numberofRecordedFrames;
	/**
	 * Created with the service, so its posts run on the main thread; the progress thread uses it
	 * for the final notification.
	 */
	private Handler handler = new Handler();
	private File dir;
	private String outputVideoFile;
	private String inputVideoFile;
	private String inputAudioFile;
	/**
	 * Holds milliseconds from the intent until converted. After that it is the first frame number
	 * of the window, which the grabber thread also reads.
	 */
	private long startTime;
	private long endTime;
	private int speedOtion;
	/**
	 * Only 1 (the video's own sound) and 3 (the music file) add audio; any other value leaves the
	 * output without sound.
	 */
	private int audioOption;
	private int musicPosition;
	/**
	 * Starts as the intent value but is replaced by the file's rotation metadata when
	 * initFrameRecorder can read it; 0 means no rotation.
	 */
	private int orientation;
	private Thread grabberThread;
	private ImageGrabber imageGrabber;
	private FFmpegFrameGrabber soundGrabber;
	private FFmpegFrameRecorder recorder;
	/**
	 * Shared by the grabber thread and initFrameRecorder, which is why the thread starts only
	 * after the recorder is set up.
	 */
	private OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();
	private IPLBuffer iplBuffer;

	public ReverseCreator() {
		super("grandvideoservice");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A partial wake lock keeps the CPU running through the long encode with the screen off;
		// releaseResource releases it.
		final PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"GrandVideo");

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		orientation = intent.getIntExtra("orientation", 0);
		inputAudioFile = intent.getStringExtra("audioUri");
		inputVideoFile = intent.getStringExtra("videoUri");
		audioOption = intent.getIntExtra("audioOption", 1);
		musicPosition = intent.getIntExtra("musicPosition", 0);
		startTime = intent.getIntExtra("startTime", 0);
		endTime = intent.getIntExtra("endTime", 0);
		speedOtion = intent.getIntExtra("videoSpeed", 2);

		iplBuffer = new IPLBuffer();
		imageGrabber = new ImageGrabber(inputVideoFile, iplBuffer);
		try {
			// Sources above 120 fps are rejected before any thread or recorder exists; if reading
			// the rate throws, the check is skipped.
			if (imageGrabber.getFrameRate() > 120) {
				Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
				imageGrabber.stop();
				imageGrabber.release();
				releaseResource();
				return;
			}
		} catch (FrameGrabber.Exception e) {
		}

		// Only created here. releaseResource joins it even when it never started, which returns at
		// once for a thread that is not alive.
		grabberThread = new Thread(imageGrabber);

		// Convert the start and end times (ms) into frame numbers
		try {
			// Timestamps are in microseconds, so the millisecond extras are multiplied by 1000.
			// setVideoTimestamp stops on a picture, not a sound frame, so getFrameNumber names it.
			// From here on startTime and endTime hold frame numbers, not times: the first picture
			// of the window and the one after its last, so the picture at the end time is kept.
			imageGrabber.setVideoTimestamp(startTime * 1000);
			startTime = imageGrabber.getFrameNumber();
			imageGrabber.setVideoTimestamp(endTime * 1000);
			endTime = imageGrabber.getFrameNumber() + 1;
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		// Example at 30 fps: 2000 ms and 4000 ms landing on frames 60 and 120 make startTime 60
		// and endTime 121, so 61 frames.
		numberofRecordedFrames = (int) (endTime - startTime);
		// Without a music file soundGrabber stays null, and initFrameRecorder takes the channel
		// count from the video instead.
		if (null != inputAudioFile) {
			prepareSoundGrabber();
		}
		if (!initFrameRecorder()) {
			Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
			releaseResource();
			return;
		}
		// The grabber thread starts only after startTime and endTime hold frame numbers, because
		// its run loop reads them, and after initFrameRecorder, which uses converterToMat too.
		grabberThread.start();
		createCustomNotification();

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Mirrors the grabber thread's counter: both start at endTime and stop at startTime.
		int i = (int) endTime;
		while (i > startTime) {
			try {
				if (Utility.isCancelProgress) {
					break;
				}
				IplImages iplImageWithInfo = iplBuffer.get();
				// Subtracts the packet length so this loop consumes exactly the frames the grabber
				// thread produced, with the same ending condition. It is counted as soon as it is
				// taken, so a packet whose recording fails is still counted and the loop ends.
				i -= iplImageWithInfo.iplImages.length;
				// Each packet holds frames in forward order, so recording from its last slot to
				// its first reverses them. Example: the packet for frames 115 to 124 is written
				// 124 first.
				for (int k = iplImageWithInfo.iplImages.length - 1; k >= 0; k--) {
					if (iplImageWithInfo.iplImages[k] != null) {
						recorder.record(converterToMat
								.convert(iplImageWithInfo.iplImages[k]));
						// The consumer owns each image once it is taken from the queue and
						// releases its native memory right after recording.
						iplImageWithInfo.iplImages[k].release();
					}
					// Decremented for null slots too, so progress still reaches 100 when pictures
					// are missing.
					processingFrame--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Audio Adding Section
		try {
			if (audioOption == 1 && !Utility.isCancelProgress) {
				FFmpegFrameGrabber tempGrabber = new FFmpegFrameGrabber(
						inputVideoFile);
				try {
					tempGrabber.start();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}
				// Window length in microseconds at the source frame rate. Example: 300 frames at
				// 30 fps gives 10,000,000 µs.
				long audioTime = (long) ((float) (endTime - startTime)
						/ tempGrabber.getFrameRate() * 1000000L);
				try {
					// The startTime field now holds a frame number, so the original millisecond
					// extra is read again for the seek.
					tempGrabber.setTimestamp(intent.getIntExtra("startTime", 0) * 1000L);
				} catch (FrameGrabber.Exception e) {
				}
				// Turns the length into an end timestamp measured from where the seek actually
				// landed.
				audioTime = audioTime + tempGrabber.getTimestamp();
				while (tempGrabber.getTimestamp() < audioTime) {
					try {
						if (Utility.isCancelProgress) {
							break;
						}
						Frame soundFrame = tempGrabber.grabFrame();
						// Only sound frames are written; the video's pictures in the same range
						// are skipped.
						if (soundFrame.image == null) {
							recorder.record(soundFrame);
						}
					} catch (FrameGrabber.Exception e) {
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				try {
					tempGrabber.stop();
					tempGrabber.release();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
		if (null != soundGrabber && audioOption == 3
				&& !Utility.isCancelProgress) {

			try {
				soundGrabber.setTimestamp(musicPosition * 1000L);
			} catch (FrameGrabber.Exception e) {
			}
			// Uses the recorder's frame rate, so the music lasts as long as the sped-up or slowed
			// output. Example: 61 frames at 10 fps gives 6,100,000 µs.
			long audioTime = (long) ((float) numberofRecordedFrames / recorder
					.getFrameRate() * 1000000L);
			audioTime = audioTime + soundGrabber.getTimestamp();
			long duration = soundGrabber.getLengthInTime();
			// Stops at the end of the window or at the end of the song, whichever comes first.
			while (soundGrabber.getTimestamp() <= audioTime
					&& duration > soundGrabber.getTimestamp()) {
				try {
					if (Utility.isCancelProgress) {
						break;
					}
					Frame f = soundGrabber.grabFrame();
					if (f == null) break;
					if (f.image == null) {
						recorder.record(f);
					}
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
					releaseResource();
					break;
				} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
					e.printStackTrace();
					releaseResource();
					break;
				}

			}

		}
		releaseResource();
		scanMedia();
		processingFrame = 0;
		numberofRecordedFrames = 0;
	}

	private void prepareSoundGrabber() {
		try {
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the output path, reads the picture size from the first video frame through a
	 * temporary grabber, and starts an MP4 recorder whose size, channel count and frame rate
	 * follow the orientation, the sound source and the speed option. It returns true with the
	 * recorder left open for the recording loops and releaseResource. On any grabber or recorder
	 * error it returns false and clears outputVideoFile, so onDestroy shows no saved message.
	 */
	private boolean initFrameRecorder() {
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/GrandVideo";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// getCurrentTime gives a timestamp of digits and underscores, down to milliseconds, so
		// each run gets its own name.
		outputVideoFile = dir.getAbsolutePath() + "/GrandVideo_"
				+ getCurrentTime() + ".mp4";
		FFmpegFrameGrabber frameGrabber = null; 
		// The rotation metadata key is only available from API 17. Below that, or when parsing
		// fails (for example, no rotation value), the orientation from the intent is kept.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);				
				String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				mediaMetadataRetriever.release();
				orientation = Short.parseShort(s);
			} catch (Exception e) {
			}
		}
		try {
			frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
			frameGrabber.start();
			org.bytedeco.opencv.opencv_core.IplImage iplImage = converterToMat
					.convertToIplImage(frameGrabber.grab());
			// Frames that carry no image convert to null, so grabbing continues until a video
			// frame supplies the size. A file without pictures has none to wait for.
			while (iplImage == null) {
				if (!frameGrabber.hasVideo())
					throw new FrameGrabber.Exception("No pictures in " + inputVideoFile);
				iplImage = converterToMat.convertToIplImage(frameGrabber
						.grab());
			}
			// Any nonzero orientation leaves frames rotated a quarter turn by the grabber thread,
			// so width and height are swapped to match.
			if (orientation == 0) {
				// Channel count comes from the source whose sound may be added: the music file
				// when one was given, otherwise the video.
				if (inputAudioFile == null) {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							iplImage.width(), iplImage.height(),
							frameGrabber.getAudioChannels());
				} else {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							iplImage.width(), iplImage.height(),
							soundGrabber.getAudioChannels());
				}
			} else {
				if (inputAudioFile == null) {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							iplImage.height(), iplImage.width(),
							frameGrabber.getAudioChannels());
				} else {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							iplImage.height(), iplImage.width(),
							soundGrabber.getAudioChannels());
				}
			}
			// MPEG-4, as the FFmpeg constant (13 is now RAWVIDEO)
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(2000000);

			// The number of frames does not change, only the playback rate. Example: 300 frames at
			// 60 fps last 5 s, at 4 fps 75 s. Options 2 and unknown values keep the source rate.
			switch (speedOtion) {
			case 0:
				recorder.setFrameRate(60);
				break;
			case 1:
				recorder.setFrameRate(45);
				break;
			case 2:
				recorder.setFrameRate(frameGrabber.getFrameRate());
				break;
			case 3:
				recorder.setFrameRate(10);
				break;
			case 4:
				recorder.setFrameRate(4);
				break;
			default:
				recorder.setFrameRate(frameGrabber.getFrameRate());
			}
			recorder.start();
			return true;
		} catch (FrameRecorder.Exception e) {
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
		} finally {
			try {
				frameGrabber.stop();
				frameGrabber.release();
			} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
		// No file is written when the video can't be read or the recorder can't start.
		outputVideoFile = null;
		return false;
	}

	/**
	 * Releases everything in an order that lets the grabber thread finish, then resets the shared
	 * flags. It can run more than once per job, and the isHeld check keeps the wake lock from
	 * being released twice.
	 */
	private void releaseResource() {
		try {
			if (null != iplBuffer) {
				iplBuffer.releaseQueue();
				// After a cancel the grabber thread may still be decoding or waiting on the full
				// queue: it is waited for while the cancel flag is still set, so it sees the flag
				// and ends, and the packet it put last is released too.
				if (null != grabberThread)
					grabberThread.join();
				iplBuffer.releaseQueue();
			}
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			if (null != inputAudioFile) {
				if (null != soundGrabber) {
					try {
						soundGrabber.stop();
						soundGrabber.release();
					} catch (FrameGrabber.Exception e) {
					}
				}
			}
			System.gc();
			try {
				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the processing flag ends the progress thread's loop, which then posts the
		// completion notice.
		Utility.isVideoProcressing = false;
		Utility.isCancelProgress = false;
	}

	@Override
	public void onDestroy() {
		// outputVideoFile is null when the job stopped before a recorder was set up or when
		// initFrameRecorder failed.
		if (null != outputVideoFile)
			Toast.makeText(this, "Reverse Video saved in SD card",
					Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	private void scanMedia() {
		try {
			// Registers the new file with the media scanner so it appears in galleries; the
			// callback clears the flags again once scanning ends.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { outputVideoFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Utility.isVideoProcressing = false;
							Utility.isCancelProgress = false;
						}
					});
		} catch (Exception exception) {
		}

	}

	/**
	 * Sets the progress counter to the full frame count, posts an ongoing notification with a
	 * Cancel action under id 17 and moves the service to the foreground. A separate thread then
	 * refreshes that notification every 500 ms until processing ends, and afterwards posts a
	 * tappable "saved" notice (id 129) that opens MainActivity.
	 */
	private void createCustomNotification() {
		processingFrame = numberofRecordedFrames;
		Intent btIntent = new Intent("com.goldenqueen.cancel");
		btIntent.putExtra("notificationId", 17);
		PendingIntent btPendingIntent = PendingIntent.getBroadcast(this, 0,
				btIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle("GrandVideo")
				.setTicker("GrandVideo Processing started")
				.setContentText("Processing...")
				.addAction(R.drawable.notification_cancel, "Cancel", btPendingIntent)
				.setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MAX)
				.setWhen(0);

		final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification noti = mBuilder.build();
		mNotifyMgr.notify(17, noti);
		startForeground(17, noti);
		/**
		 * This is thread is responsible for updating the notification progress
		 */
		new Thread(new Runnable() {

			@Override
			public void run() {
				int reverseDot = 0;
				String notifyDots;
				// Runs until releaseResource clears the processing flag.
				while (Utility.isVideoProcressing) {
					notifyDots = "";
					reverseDot++;
					// Cycles 1, 2, 3, 0 dots on successive updates.
					int dots = reverseDot % 4;// I need to show max 3 dots on
												// the notifications
					while (dots > 0) {
						notifyDots += ".";
						dots--;
					}

					// Share of frames still pending. Example: 225 of 300 left gives 75, shown as
					// 25 percent done; Math.max avoids dividing by zero when the window is empty.
					int inc = (processingFrame * 100) / Math.max(1, numberofRecordedFrames);
					mBuilder.setProgress(100, 100 - inc, false);
					mBuilder.setContentText("Processing" + notifyDots);
					mNotifyMgr.notify(17, mBuilder.build());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				mBuilder.setContentText("Video prepared").setProgress(0, 0,
						false);
				mBuilder.setAutoCancel(true);
				mBuilder.setOngoing(false);
				// The final notice is built on the main thread, and stopForeground(true) removes
				// the ongoing id-17 notification.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent resultIntent = new Intent(ReverseCreator.this,
								MainActivity.class);
						TaskStackBuilder stackBuilder = TaskStackBuilder
								.create(ReverseCreator.this);
						stackBuilder.addParentStack(MainActivity.class);
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								ReverseCreator.this)
								.setSmallIcon(R.drawable.ic_launcher)
								.setContentTitle("GrandVideo")
								.setTicker("Video saved in your SD card")
								.setContentText("Video saved in SD card")
								.setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
								.setWhen(0);

						mBuilder.setContentIntent(resultPendingIntent);
						final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						mNotifyMgr.notify(129, mBuilder.build());
						stopForeground(true);

					}
				});
			}
		}).start();
	}

	/** Getting current time */
	private String getCurrentTime() {
		// hh is the 12-hour field, and the space between date and time is replaced, leaving only
		// digits and underscores.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd_MM_yyyy hh_mm_ss_SSS", Locale.US);
		Calendar c = Calendar.getInstance();
		String strDate = sdf.format(c.getTime());
		strDate = strDate.replaceAll(" ", "_");
		return strDate;
	}

	/**
	 * One packet: frames in forward order from the packet's first frame number, with null where no
	 * picture was decoded.
	 */
	private class IplImages {
		org.bytedeco.opencv.opencv_core.IplImage[] iplImages;

		public IplImages(org.bytedeco.opencv.opencv_core.IplImage[] iplimages) {
			iplImages = iplimages;
		}
	}

	private class IPLBuffer {
		/**
		 * At most three packets (up to 30 images) wait at once; put blocks the grabber thread
		 * until the recorder loop takes one.
		 */
		private static final int BUFFER_SIZE = 3;
		private ArrayBlockingQueue<IplImages> queue = new ArrayBlockingQueue<IplImages>(
				BUFFER_SIZE);

		public void put(IplImages iplImageInfo) throws InterruptedException {
			queue.put(iplImageInfo);
		}

		public IplImages get() throws InterruptedException {
			return queue.take();
		}

		/**
		 * Takes and releases every queued image. It is used at shutdown, when the recorder loop no
		 * longer consumes packets.
		 */
		public void releaseQueue() {
			while (queue.size() > 0) {
				try {
					IplImages img = queue.take();

					for (short j = 0; j < img.iplImages.length; j++) {
						if (img.iplImages[j] != null) {
							img.iplImages[j].release();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A grabber that opens the video in its constructor. The service thread uses it for the frame
	 * rate and the frame-number lookups, and only then runs it on its own thread to produce
	 * packets.
	 */
	private class ImageGrabber extends FFmpegFrameGrabber implements Runnable {
		IPLBuffer iplBuffer;

		public ImageGrabber(String filename, IPLBuffer iplBuffer) {
			super(filename);
			this.iplBuffer = iplBuffer;
			try {
				super.start();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			int packetSize = 10;
			org.bytedeco.opencv.opencv_core.IplImage sourceImage;
			int packetSizeTemp;
			int i = (int) endTime;
			// Walk backwards through the video in packets of frames. The window start is named in
			// full, since FrameGrabber has a startTime field of its own.
			while (i > ReverseCreator.this.startTime) {
				try {
					if (Utility.isCancelProgress) {
						break;
					}
					// Shrinks the last packet to what is left. Example: window 100 to 125 gives
					// packets starting at 115 and 105, then one of 5 starting at 100.
					if (packetSize > (i - ReverseCreator.this.startTime)) {
						packetSize = (int) (i - ReverseCreator.this.startTime);
					}
					i -= packetSize;
					packetSizeTemp = packetSize;
					// Each packet is read forward from its first frame after a seek, since the
					// decoder cannot step backwards.
					setVideoFrameNumber(i);
					org.bytedeco.opencv.opencv_core.IplImage[] iplImages = new org.bytedeco.opencv.opencv_core.IplImage[packetSizeTemp];
					while (packetSizeTemp > 0) {
						sourceImage = converterToMat
								.convertToIplImage(grabImage());

						if (null != sourceImage) {
							// Transpose followed by a flip around the vertical axis turns the
							// picture a quarter turn clockwise.
							org.bytedeco.opencv.opencv_core.IplImage iplImage = org.bytedeco.opencv.opencv_core.IplImage
									.create(sourceImage.height(),
											sourceImage.width(),
											sourceImage.depth(),
											sourceImage.nChannels());
							opencv_core.cvTranspose(sourceImage, iplImage);
							opencv_core.cvFlip(iplImage, iplImage, 1);
							// With no rotation, a transpose plus a flip around the horizontal axis
							// turns it back, so the original upright size is kept.
							if (orientation == 0) {
								org.bytedeco.opencv.opencv_core.IplImage iplImageScaled = org.bytedeco.opencv.opencv_core.IplImage
										.create(iplImage.height(),
												iplImage.width(),
												iplImage.depth(),
												iplImage.nChannels());
								opencv_core.cvTranspose(iplImage,
										iplImageScaled);
								opencv_core.cvFlip(iplImageScaled,
										iplImageScaled, 0);
								iplImage.release();
								iplImages[packetSize - packetSizeTemp] = iplImageScaled;

							} else {
								iplImages[packetSize - packetSizeTemp] = iplImage;
							}

						} else {
							// A missing picture (past the end of the file) keeps a null slot, so the
							// packet length still equals the number of frames taken from the range
							// and both loops stay in step.
							iplImages[packetSize - packetSizeTemp] = null;
						}
						packetSizeTemp--;
					}
					// Blocks while three packets are already waiting.
					iplBuffer.put(new IplImages(iplImages));
				} catch (java.lang.Exception e) {
					e.printStackTrace();
					// The packet is queued even so, its pictures missing, so the recorder loop
					// counts it off and does not wait for it forever.
					try {
						iplBuffer.put(new IplImages(new org.bytedeco.opencv.opencv_core.IplImage[packetSize]));
					} catch (InterruptedException e1) {
					}
				}
			}
			// The grabber is closed on this thread once the loop ends, whether by finishing the
			// window or by a cancel.
			try {
				stop();
				release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
	}

}
