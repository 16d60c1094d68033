/*
 * Copies the audio between a start and an end time of a video into a new MP3 file on external
 * storage, handling one intent at a time on the IntentService worker thread. onHandleIntent opens
 * the video with a grabber, seeks to the start and has initFrameRecorder open the MP3 recorder. It
 * then copies frames until the end time, a cancel flag or an error stops it.
 * createCustomNotification starts a thread that polls Utility.isVideoProcressing to animate a
 * foreground notification and, once the flag is false, posts a completion notification.
 * releaseFrameWork and the scan callback in scanMedia set that flag to false.
 */
package com.gardavik.reversevideoeditor.generatorservices;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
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

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class MP3Creator extends IntentService {
    private FFmpegFrameRecorder recorder;
    private FFmpegFrameGrabber frameGrabber;
    private long startTime;
    private long endTime;
    private String inputVideoFile;
    private String outputAudioFile;
    File dir;
    /**
     * Both counters are static and count microseconds, not frames. numberofRecordedFrames holds
     * the span to copy, and processingFrame counts down from it by one per grabbed frame; the
     * notification thread reads both to compute progress.
     */
    public static int numberofRecordedFrames = 0;
    public static int processingFrame = 0;
    private PowerManager.WakeLock wakeLock;
    /**
     * The handler is bound to the looper of the thread that constructs the service, so work posted
     * to it leaves the background thread.
     */
    private Handler handler = new Handler();

    public MP3Creator() {
        super("mp3Creator");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off during the copy;
        // releaseFrameWork lets it go.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GrandVideo");
        if (!wakeLock.isHeld())
            wakeLock.acquire();
        inputVideoFile = intent.getStringExtra("videoSource");
        // Missing extras default to 0, so an intent without times starts at the beginning and ends
        // at time zero.
        startTime = intent.getIntExtra("startTime", 0);
        endTime = intent.getIntExtra("endTime", 0);
        frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
        // A failed start is only printed; the audio-channel check below then decides whether the
        // job goes on.
        try {
            frameGrabber.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The grabber seeks in microseconds, so 2000 ms becomes 2,000,000. The times are
            // converted before the seek, so they are in microseconds even if the seek throws.
            endTime = endTime * 1000;
            startTime = startTime * 1000;
            frameGrabber.setTimestamp(startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starting at 1000 ms and ending at 3000 ms gives 3,000,000 - 1,000,000 = 2,000,000.
        numberofRecordedFrames = (int) (endTime - startTime);
        // Short-circuit order means the recorder is only opened when the video has audio channels.
        // The notification and loop run only when the recorder started.
        if (frameGrabber.getAudioChannels() > 0 && initFrameRecorder()) {
            createCustomNotification();
            // The loop also ends when the grabber returns null at the end of the stream, or on any
            // exception.
            while (startTime <= endTime && !Utility.isCancelProgress) {
                try {
                    Frame frame = frameGrabber.grabFrame();
                    if (frame == null) {
                        break;
                    }
                    // Only frames without an image, the audio samples, are written; video frames
                    // are still grabbed so the timestamp moves forward.
                    if (frame.image == null) {
                        recorder.record(frame);
                    }
                    // The loop bound follows the grabber's own timestamp, so the copy stops at the
                    // first frame past endTime.
                    startTime = frameGrabber.getTimestamp();
                    processingFrame--;
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
        }
        // This runs on every path, including the no-audio branch. Releasing before scanning closes
        // the recorder before the scanner reads the file. Without a file there is nothing to scan.
        releaseFrameWork();
        if (null != outputAudioFile)
            scanMedia();
        // Resetting the counters keeps a later job from starting with stale progress values.
        processingFrame = 0;
        numberofRecordedFrames = 0;
    }

    private boolean initFrameRecorder() {
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GrandVideo";
        dir = new File(file_path);
        if (!dir.exists())
            dir.mkdirs();
        // The timestamp in the name gives each job its own file in the GrandVideo folder.
        outputAudioFile = dir.getAbsolutePath() + "/GrandVideo_" + getCurrentTime() + ".mp3";
        try {
            // The channel count comes from the grabber, so the grabber must already be started
            // before this call.
            recorder = new FFmpegFrameRecorder(outputAudioFile, frameGrabber.getAudioChannels());
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_RAWVIDEO);
            recorder.setFormat("mp3");
            recorder.start();
            return true;
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A recorder that did not start writes no file.
        outputAudioFile = null;
        return false;
    }

    private void createCustomNotification() {
        // Starting the countdown at the full span makes the first computed progress 100 - 100 = 0.
        processingFrame = numberofRecordedFrames;
        Intent cancelIntent = new Intent("com.goldenqueen.cancel");
        cancelIntent.putExtra("notificationId", 17);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same cancel action and
        // replaces it with this one.
        PendingIntent btPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("GrandVideo")
                    .setTicker("GrandVideo Processing started")
                .setContentText("Processing...")
                .addAction(R.drawable.notification_cancel, "Cancel", btPendingIntent)
                .setAutoCancel(false)
                    .setOngoing(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0);
        final NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mNotifyMgr.notify(17, notification);
        // Using the same id 17 makes the ongoing notification the one that keeps the service in
        // the foreground.
        startForeground(17, notification);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int reverseDot = 0;
                while (Utility.isVideoProcressing) {
                    String notifyDots = "";
                    // The counter cycles the dot count as 1, 2, 3, 0, 1, and so on, so the text
                    // grows from "Processing." to "Processing..." and then resets.
                    int previousCount = ++reverseDot % 4;
                    while (previousCount > 0) {
                        notifyDots = notifyDots + ".";
                        previousCount--;
                    }
                    // With processingFrame at 250 and the span at 1000, inc is 25 and the bar is
                    // set to 75. Math.max keeps a zero span from dividing by zero.
                    int inc = (processingFrame * 100) / Math.max(1, numberofRecordedFrames);
                    mBuilder.setProgress(100, 100 - inc, true);
                    mBuilder.setContentText("Processing" + notifyDots);
                    mNotifyMgr.notify(17, mBuilder.build());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                mBuilder.setContentText("Video prepared").setProgress(0, 0, false);
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(false);
                // The completion notification and stopForeground are posted to the handler rather
                // than run on this polling thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent videoListIntent = new Intent(MP3Creator.this, MainActivity.class);
// This ensures that navigating backward from the opened activity leads out of your application to the Home screen.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MP3Creator.this);
// Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(MainActivity.class);
// Adds the Intent that starts the Activity to the top of the stack
                        stackBuilder.addNextIntent(videoListIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(MP3Creator.this)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle("GrandVideo")
                                        .setTicker("Audio saved in your SD card")
                                        .setContentText("Audio saved in SD card")
                                        .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setWhen(0);
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// Builds the notification and issues it.
                        mNotifyMgr.notify(129, mBuilder.build());
                        stopForeground(true);
                    }
                });
            }
        }).start();
    }

    private void scanMedia() {
        try {
            // The callback resets the shared flags again once the scanner has handled the file;
            // any exception from starting the scan is ignored.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputAudioFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Utility.isVideoProcressing = false;
                    Utility.isCancelProgress = false;
                }
            });
        } catch (Exception e) {
        }
    }

    private void releaseFrameWork() {
        try {
            // The wake lock is released before the recorder and grabber, so a failing stop()
            // cannot leave it held, and the grabber is released even when the recorder's stop()
            // throws. Exceptions are swallowed and the flags are always reset.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (FrameRecorder.Exception e) {
        } catch (Exception e) {
        }
        try {
            if (frameGrabber != null) {
                frameGrabber.stop();
                frameGrabber.release();
                frameGrabber = null;
            }
        } catch (Exception e) {
        }
        // Clearing isVideoProcressing ends the polling loop in createCustomNotification, which
        // then posts the completion notification.
        Utility.isVideoProcressing = false;
        Utility.isCancelProgress = false;
    }

    @Override
    public void onDestroy() {
        // This is shown only when a file was written; a job that wrote none said "Error!".
        if (null != outputAudioFile)
            Toast.makeText(this, "Mp3 saved in sd card", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    private String getCurrentTime() {
        // The pattern uses a 12-hour clock and milliseconds, with underscores instead of
        // separators that are awkward in file names.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy hh_mm_ss_SSS", Locale.US);
        Calendar calendar = Calendar.getInstance();
        // The single space between date and time is replaced, so the name has no spaces.
        return sdf.format(calendar.getTime()).replaceAll(" ", "_");
    }
}
