/*
 * Cuts a section out of a video file by re-encoding every frame before and after the section into
 * a new MP4 on external storage. A background ImageGrabber thread decodes the kept frames into a
 * ten-slot queue, and the service thread takes them one at a time and records them. Sound is then
 * added, either from the source video around the cut or from a separate music file. Progress
 * reaches the notification thread through the static counters numberofRecordedFrames and
 * processingFrame. releaseFramework frees the native resources and clears the shared Utility
 * flags; then the output is handed to the media scanner.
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
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class DeleteSection extends IntentService {
    /**
     * Total frames to be kept, counting both sides of the cut; it is static so the notification
     * thread can read it. It is never below 1 while a job runs, because it divides the progress
     * figure, and it is reset to 0 at the end.
     */
    public static int numberofRecordedFrames;
    /**
     * Frames still to be taken from the queue: createCustomNotification sets it to
     * numberofRecordedFrames, and each take in onHandleIntent decrements it.
     */
    public static int processingFrame;
    /**
     * After the seeks these are 0 and the last frame index, bounding the two kept ranges.
     */
    private long startFrameNumber, endFrameNumber;
    /**
     * Written before grabberThread.start(), so the ImageGrabber thread reads the final frame
     * numbers; Thread.start orders those writes before the thread runs.
     */
    private long startTime;
    private long endTime;
    /**
     * Opened only when an audioUri extra is given; it supplies the recorder's channel count and
     * the music for audioOption 3.
     */
    private FFmpegFrameGrabber soundGrabber;
    private String inputVideoFile;
    private String inputAudioFile;
    private OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();
    private Thread grabberThread;
    /**
     * A nonzero value makes ImageGrabber rotate each picture and makes initFrameRecorder swap
     * width and height; the video's rotation metadata overrides the extra.
     */
    private int orientation;
    private PowerManager.WakeLock wakeLock;
    /**
     * audioOption 1 copies the source video's own sound and 3 uses soundGrabber; musicPosition is
     * in milliseconds.
     */
    private int audioOption, musicPosition;
    private File dir;
    private String outputVideoFile;
    private FFmpegFrameRecorder recorder;
    private ImageGrabber imageGrabber;
    /**
     * Chooses the output frame rate while the number of frames stays the same, so playback time
     * changes: 300 kept frames from a 30 fps source last 10 s, but 5 s under option 0 at 60 fps.
     */
    private int speedOtion;
    /**
     * The service is constructed on the main thread, so this handler posts there; the notification
     * thread uses it for the final notice.
     */
    private Handler handler = new Handler();
    private IPLBuffer iplBuffer;

    public DeleteSection() {
        super("DeleteSection");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A partial wake lock keeps the CPU running while the screen is off; releaseFramework
        // releases it on every path that leaves this method.
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GrandVideo");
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
        // The grabber opens the file in its constructor, so its frame rate, seeking and length are
        // usable here before its thread runs.
        imageGrabber = new ImageGrabber(inputVideoFile, iplBuffer);

        try {
            // Sources faster than 120 fps are refused; if reading the rate throws, the job goes
            // on.
            if (imageGrabber.getFrameRate() > 120) {
                Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
                imageGrabber.stop();
                imageGrabber.release();
                releaseFramework();
                return;
            }
        } catch (FrameGrabber.Exception e) {
        }
        // Created here but started only after the recorder exists.
        grabberThread = new Thread(imageGrabber);
        try {
            // setVideoTimestamp takes microseconds and the extras are milliseconds; it stops on a
            // picture, not a sound frame, so getFrameNumber is that picture's. After each seek,
            // startTime and endTime are reused to hold frame numbers, not times.
            imageGrabber.setVideoTimestamp(startTime * 1000);
            startTime = imageGrabber.getFrameNumber();
            imageGrabber.setVideoTimestamp(endTime * 1000);
            endTime = imageGrabber.getFrameNumber();
            startFrameNumber = 0;
            // For a 300-frame video this is 299.
            endFrameNumber = imageGrabber.getLengthInFrames() - 1;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        // Example: 300 frames with the cut from frame 100 to 149 gives (100 - 0) + (299 - 149) =
        // 250. That is frames 0..99 in pass 0 and 150..299 in pass 1.
        numberofRecordedFrames = (int) ((startTime - startFrameNumber + (endFrameNumber - endTime)));
        // Keeps the percentage division in the notification thread from dividing by zero.
        if (numberofRecordedFrames < 1) {
            numberofRecordedFrames = 1;
        }
        if (inputAudioFile != null) {
            // Must come before initFrameRecorder, which reads soundGrabber's channel count
            // whenever an audio file is given.
            prepareSoundGrabber();
        }
        initFrameRecorder();
        // initFrameRecorder leaves no recorder when it or its probe grabber fails to start.
        if (recorder == null) {
            Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
            }
            releaseFramework();
            return;
        }
        // Started only once the recorder has started, so a job that ends above leaves no thread
        // grabbing.
        grabberThread.start();
        createCustomNotification();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long end, start;

        // Pass 0 keeps frames from the first frame to the one before the cut start, and pass 1
        // keeps frames from the one after the cut end to the last frame. ImageGrabber.run uses the
        // same ranges; the audio pass below copies sound of the same lengths around the cut.
        for (short loop = 0; loop < 2; loop++) {
            if (loop == 0) {
                start = startFrameNumber;
                end = startTime - 1;
            } else {
                start = endTime + 1;
                end = endFrameNumber;
            }
            // Each iteration takes exactly one entry, matching the one entry ImageGrabber puts per
            // frame in the same range; take blocks until the producer has put it.
            for (long frame = start; frame <= end && !Utility.isCancelProgress; frame++) {
                try {
                    IplImages frames = iplBuffer.get();
                    // Null entries, from a failed decode, end of stream or a cancel wake-up, are
                    // counted but not recorded.
                    if (frames.iplImages != null) {
                        recorder.record(converterToMat.convert(frames.iplImages));
                        // Frees the picture's native memory once it is encoded; the queue no
                        // longer holds it.
                        frames.iplImages.release();
                    }
                    // Decremented for null entries too, so the bar still reaches 100 when pictures
                    // are skipped.
                    processingFrame--;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        try {
            if (audioOption == 1 && !Utility.isCancelProgress) {
                FFmpegFrameGrabber tempGrabber;
                // A separate grabber on the source video reads its sound, because ImageGrabber
                // only takes pictures.
                tempGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    tempGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                for (short loop = 0; loop < 2; loop++) {
                    if (loop == 0) {
                        start = startFrameNumber;
                        end = startTime;
                    } else {
                        start = endTime;
                        end = endFrameNumber;
                    }

                    // Length of sound to copy in microseconds, computed in float. Example: frames
                    // 0 to 100 at 25 fps give 100 / 25 * 1,000,000 = 4,000,000.
                    long audioTime = ((long) ((float) (end - start) / tempGrabber.getFrameRate() * 1000000));
                    try {
                        tempGrabber.setFrameNumber((int) start);
                    } catch (FrameGrabber.Exception e) {
                    }
                    // After the seek, the target becomes the grabber's own timestamp plus that
                    // length, so reading stops once that much sound has passed.
                    audioTime += tempGrabber.getTimestamp();
                    while (tempGrabber.getTimestamp() < audioTime && !Utility.isCancelProgress) {
                        try {
                            Frame currentFrame = tempGrabber.grabFrame();
                            // Picture frames are dropped here; the pictures were already recorded
                            // above.
                            if (currentFrame.image == null)
                                recorder.record(currentFrame);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure ends only the current pass; the other pass is still tried.
                            break;
                        }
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
        if (soundGrabber != null && audioOption == 3 && !Utility.isCancelProgress) {
            try {
                // Milliseconds to microseconds for the seek into the music file.
                soundGrabber.setTimestamp(musicPosition * 1000);
            } catch (FrameGrabber.Exception e) {
            }
            // The music length matches the output video at the recorder's own frame rate, so a
            // speed change is included. Example: 250 frames at 25 fps give 10,000,000 µs.
            long audioTime = ((long) ((float) numberofRecordedFrames / recorder.getFrameRate() * 1000000));
            audioTime += soundGrabber.getTimestamp();
            long duration = soundGrabber.getLengthInTime();
            // Reading stops at the target length, at the end of the music file or on cancel.
            while (soundGrabber.getTimestamp() <= audioTime && duration > soundGrabber.getTimestamp() && !Utility.isCancelProgress) {
                try {
                    Frame soundFrame = soundGrabber.grabFrame();
                    // A null frame means the music file is exhausted.
                    if (soundFrame == null) break;
                    if (soundFrame.image == null)
                        recorder.record(soundFrame);
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                    releaseFramework();
                    break;
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    releaseFramework();
                    break;
                }
            }
        }
        // Stopping the recorder inside releaseFramework closes the file before the media scanner
        // is asked to index it.
        releaseFramework();
        scanMedia();
        // Cleared so the next job starts from zero.
        processingFrame = 0;
        numberofRecordedFrames = 0;
    }

    /**
     * A start failure is only printed; the job goes on.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FFmpegFrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and starts the recorder. A probe grabber decodes the first picture to get its size,
     * the rotation decides whether width and height swap, and speedOtion sets the frame rate.
     * Either exception leaves recorder null, which onHandleIntent checks.
     */
    private void initFrameRecorder() {
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GrandVideo";
        dir = new File(file_path);
        if (!dir.exists())
            dir.mkdirs();
        // getCurrentTime gives the name millisecond resolution, so successive runs write distinct
        // files.
        outputVideoFile = dir.getAbsolutePath() + "/GrandVideo_" + getCurrentTime() + ".mp4";
        FFmpegFrameGrabber frameGrabber = null;
        // The video-rotation metadata key needs API 17 (JELLY_BEAN_MR1).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                // A missing value makes parseShort throw; the catch then keeps the orientation
                // from the intent. Any nonzero value selects the rotating path.
                orientation = Short.parseShort(rotation);
            } catch (Exception e) {
            }
        }
        try {
            frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
            frameGrabber.start();
            // The first grabbed frame may be sound, which converts to null, so grabbing goes on
            // until a picture appears.
            org.bytedeco.opencv.opencv_core.IplImage img = converterToMat.convertToIplImage(frameGrabber.grab());
            while (img == null) {
                // Without a video stream this loop would never find a picture, so it fails
                // instead.
                if (!frameGrabber.hasVideo())
                    throw new FrameGrabber.Exception("No pictures in " + inputVideoFile);
                img = converterToMat.convertToIplImage(frameGrabber.grab());
            }
            // Rotated pictures come out transposed, so for example a 1920x1080 source is recorded
            // at 1080x1920.
            if (orientation == 0) {
                if (inputAudioFile == null) {
                    // Channels come from the source video unless a separate audio file will supply
                    // the sound.
                    recorder = new FFmpegFrameRecorder(outputVideoFile, img.width(), img.height(), frameGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, img.width(), img.height(), soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, img.height(), img.width(), frameGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, img.height(), img.width(), soundGrabber.getAudioChannels());
                }
            }
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(2000000);
            switch (speedOtion) {
                case 0:
                    recorder.setFrameRate(60.0);
                    break;
                case 1:
                    recorder.setFrameRate(45.0);
                    break;
                case 2:
                    // Option 2, like any value not listed, keeps the source frame rate.
                    recorder.setFrameRate(frameGrabber.getFrameRate());
                    break;
                case 3:
                    recorder.setFrameRate(10.0);
                    break;
                case 4:
                    recorder.setFrameRate(4.0);
                    break;
                default:
                    recorder.setFrameRate(frameGrabber.getFrameRate());
                    break;
            }
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            recorder = null;
        } catch (FrameGrabber.Exception e) {
            recorder = null;
        } finally {
            try {
                // The probe grabber is closed whether or not the recorder started.
                frameGrabber.stop();
                frameGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getCurrentTime() {
        // hh is the 12-hour clock; Locale.US keeps the digits ASCII; the space is swapped for an
        // underscore below.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy hh_mm_ss_SSS", Locale.US);
        Calendar calendar = Calendar.getInstance();

        return sdf.format(calendar.getTime()).replaceAll(" ", "_");
    }

    /**
     * Sets processingFrame, posts an ongoing notification with id 17 that has a Cancel action, and
     * makes the service a foreground service. A thread then refreshes the progress every 500 ms
     * while Utility.isVideoProcressing is true. When that flag is false it posts a finished notice
     * with id 129 on the main thread and removes notification 17.
     */
    private void createCustomNotification() {
        processingFrame = numberofRecordedFrames;
        Intent cancel = new Intent("com.goldenqueen.cancel");
        cancel.putExtra("notificationId", 17);
        // FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier job.
        PendingIntent btPendingIntent = PendingIntent.getBroadcast(this, 0, cancel, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("GrandVideo")
                .setTicker("GrandVideo Processing started")
                .setContentText("Processing...")
                .addAction(R.drawable.notification_cancel, "Cancel", btPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0);
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = mBuilder.build();
        mNotifyMgr.notify(17, noti);
        startForeground(17, noti);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int dot = 0;
                while (Utility.isVideoProcressing) {
                    String dots = "";
                    dot++;
                    // dot % 4 cycles through 1, 2, 3 and 0 dots.
                    int i = dot % 4;
                    while (i > 0) {
                        dots += ".";
                        i--;
                    }
                    // Example: 250 frames with 50 still to take gives 50 * 100 / 250 = 20, shown
                    // as 80 percent done.
                    int inc = (processingFrame * 100) / numberofRecordedFrames;
                    mBuilder.setProgress(100, 100 - inc, false);
                    mBuilder.setContentText("Processing" + dots);
                    mNotifyMgr.notify(17, mBuilder.build());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                mBuilder.setContentText("Video prepared")
                        .setProgress(0, 0, false);
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(false);
                // Runs on the main thread through the handler created with the service.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent resultIntent = new Intent(DeleteSection.this, MainActivity.class);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(DeleteSection.this);
                        // Tapping the notice opens MainActivity with its parent stack.
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DeleteSection.this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("GrandVideo")
                                .setTicker("Video saved in your SD card")
                                .setContentText("Video saved in SD card")
                                .setAutoCancel(true)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setWhen(0);
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // A separate id lets this notice stay after stopForeground(true) removes
                        // notification 17.
                        mNotifyMgr.notify(129, mBuilder.build());
                        stopForeground(true);
                    }
                });

            }
        }).start();
    }

    /**
     * Tears down a job on every exit path. It stops the grabber thread, then drains the queue, the
     * wake lock, the sound grabber and the recorder, and finally clears the shared flags.
     */
    private void releaseFramework() {
        try {
            // The grabber thread is ended while the cancel flag is still set, so it cannot go on
            // grabbing into a queue that nobody takes from; what it queued is freed next.
            if (grabberThread != null) {
                grabberThread.interrupt();
                // join returns only after run has finished and released its grabber, so
                // releaseQueue below cannot race with a put.
                grabberThread.join();
            }
            if (iplBuffer != null)
                iplBuffer.releaseQueue();
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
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
                    // stop flushes the encoder and closes the output file, so the MP4 is complete
                    // only after this.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing isVideoProcressing ends the notification thread's loop; clearing
        // isCancelProgress lets the next job run uncancelled.
        Utility.isVideoProcressing = false;
        Utility.isCancelProgress = false;
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread after onHandleIntent returns, so the toast can be
        // shown here.
        if (outputVideoFile != null && new File(outputVideoFile).exists())
            Toast.makeText(this, "Video saved in SD card", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    private void scanMedia() {
        try {
            // Adds the output to the media store so gallery apps list it; the callback clears the
            // shared flags again.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Utility.isVideoProcressing = false;
                            Utility.isCancelProgress = false;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Producer for the queue. For each kept range it seeks to the first frame, decodes one picture
     * per frame, converts it to four-channel RGBA, rotates it when orientation is nonzero, and
     * puts one entry per frame. It closes its own decoder when done.
     */
    private class ImageGrabber extends FFmpegFrameGrabber implements Runnable {
        IPLBuffer iplBuffer;
        // This thread's own converter; the service's converterToMat is used on the recording thread.
        OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();

        public ImageGrabber(String filename, IPLBuffer iplBuffer) {
            super(filename);
            this.iplBuffer = iplBuffer;
            try {
                setAudioChannels(0);
                // Started here so onHandleIntent can read the frame rate and seek before run
                // begins.
                super.start();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            long start, end;

            for (short loop = 0; loop < 2; loop++) {
                if (loop == 0) {
                    start = DeleteSection.this.startFrameNumber;
                    end = DeleteSection.this.startTime - 1;
                } else {
                    start = DeleteSection.this.endTime + 1;
                    end = DeleteSection.this.endFrameNumber;
                }
                try {
                    // Pass 1 seeks straight past the cut section.
                    setVideoFrameNumber((int) start);
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (DeleteSection.this.orientation == 0) {
                    for (long frame = start; frame <= end && !Utility.isCancelProgress; frame++) {

                        try {
                            org.bytedeco.opencv.opencv_core.IplImage bgrImage;
                            // grabImage returns the next picture and skips sound frames.
                            org.bytedeco.opencv.opencv_core.IplImage rgbImage = converterToMat.convertToIplImage(grabImage());
                            if (rgbImage != null) {
                                bgrImage = org.bytedeco.opencv.opencv_core.IplImage.create(rgbImage.width(), rgbImage.height(), rgbImage.depth(), 4);
                                // Same size and depth, with the channels reordered and an alpha
                                // channel added to make four.
                                opencv_imgproc.cvCvtColor(rgbImage, bgrImage, opencv_imgproc.CV_BGR2RGBA);
                            } else {
                                // End of stream still yields an entry, keeping the counts on both
                                // sides equal.
                                bgrImage = null;
                            }
                            iplBuffer.put(new IplImages(bgrImage));
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            // A picture that fails to decode still gets its entry, so each take()
                            // in onHandleIntent is matched.
                            try {
                                iplBuffer.put(new IplImages(null));
                            } catch (InterruptedException e1) {
                            }

                        } catch (java.lang.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (long frame = start; frame <= end && !Utility.isCancelProgress; frame++) {
                        try {
                            org.bytedeco.opencv.opencv_core.IplImage image;
                            org.bytedeco.opencv.opencv_core.IplImage image1 = converterToMat.convertToIplImage(grabImage());
                            if (image1 != null) {
                                // rotate by transposing and mirroring horizontally
                                org.bytedeco.opencv.opencv_core.IplImage image2 = org.bytedeco.opencv.opencv_core.IplImage.create(image1.height(), image1.width(), image1.depth(), image1.nChannels());
                                opencv_core.cvTranspose(image1, image2);
                                opencv_core.cvFlip(image2, image2, 1);
                                image = org.bytedeco.opencv.opencv_core.IplImage.create(image2.width(), image2.height(), image2.depth(), 4);
                                opencv_imgproc.cvCvtColor(image2, image, opencv_imgproc.CV_BGR2RGBA);
                                // The intermediate picture is freed once converted; only the RGBA
                                // image is queued.
                                image2.release();
                            } else {
                                image = null;
                            }
                            iplBuffer.put(new IplImages(image));
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            // A picture that fails to decode still gets its entry, so each take()
                            // in onHandleIntent is matched.
                            try {
                                iplBuffer.put(new IplImages(null));
                            } catch (InterruptedException e1) {
                            }
                        } catch (java.lang.Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A cancel ends the loops early; this empty entry wakes a take() already waiting in
            // onHandleIntent, which finds the queue empty, so the offer has room.
            if (Utility.isCancelProgress)
                iplBuffer.queue.offer(new IplImages(null));
            try {
                // Closes this decoder after both passes or a cancel.
                stop();
                release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Bounds memory: put blocks once ten pictures are waiting and get blocks while none are, so
     * the decoder can run at most ten frames ahead of the encoder.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 10;
        private ArrayBlockingQueue<IplImages> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImages>(BUFFER_SIZE);
        }

        public void put(IplImages iplImages) throws InterruptedException {
            queue.put(iplImages);
        }

        public IplImages get() throws InterruptedException {
            return queue.take();
        }

        public void releaseQueue() {
            IplImages frames = null;
            // Takes only the entries present at the start, so no take here blocks.
            int count = queue.size();
            for (short i = 0; i < count; i++) {
                try {
                    frames = queue.take();
                    if (frames.iplImages != null) {
                        frames.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ArrayBlockingQueue rejects null elements, so this wrapper lets a missing picture travel
     * through the queue as an entry holding null.
     */
    private class IplImages {
        org.bytedeco.opencv.opencv_core.IplImage iplImages;

        public IplImages(org.bytedeco.opencv.opencv_core.IplImage iplimages) {
            this.iplImages = iplimages;
        }
    }


}
