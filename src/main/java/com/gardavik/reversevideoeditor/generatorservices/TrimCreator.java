/*
 * Trims a video to a time range and re-encodes it as a new MP4 on external storage, optionally at
 * another frame rate and with either the source's own audio or an outside audio track.
 * onHandleIntent turns the millisecond range into frame numbers and opens the recorder. It then
 * starts an ImageGrabber thread that decodes, rotates and colour-converts each picture into the
 * bounded IPLBuffer, while the service thread takes and records the pictures one for one, then
 * copies the audio. The static counters feed a progress notification thread, and the Utility flags
 * isCancelProgress and isVideoProcressing carry cancel and completion between threads.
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

public class TrimCreator extends IntentService {
    /**
     * Owned by the service thread; set in initFrameRecorder, left null when setup fails, and
     * stopped last in releaseFramework.
     */
    private FFmpegFrameRecorder recorder;

    private ImageGrabber imageGrabber;


    /**
     * The only link between the grabber thread, which fills it, and onHandleIntent, which empties
     * it.
     */
    private IPLBuffer iplBuffer;

    private Thread grabberThread;

    private OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();

    private File dir;
    private String outputVideoFile;

    private PowerManager.WakeLock wakeLock;

    /**
     * Total frame count for the trim; with processingFrame it is read by the notification thread
     * to work out progress, and both are reset to 0 when a job ends.
     */
    public static int numberofRecordedFrames = 0;
    /**
     * Decremented after each entry taken from the buffer and recorded or skipped.
     */
    public static int processingFrame = 0;
    private FFmpegFrameGrabber soundGrabber;
    private String inputAudioFile;
    private String inputVideoFile;
    /**
     * Holds milliseconds from the intent at first, then the frame number found for that time; the
     * grabber thread and both loops read it as a frame number.
     */
    private long startTime;
    private long endTime;
    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread, so
     * the completion notification is posted there.
     */
    private Handler handler = new Handler();
    /**
     * Offset into the outside audio file in milliseconds; multiplied by 1000 for the grabber's
     * microsecond timestamps.
     */
    private int musicPosition;
    private int audioOption;
    /**
     * Starts from the intent but is replaced by the rotation stored in the video when it can be
     * read; any nonzero value rotates frames by 90 degrees and swaps the output's width and
     * height.
     */
    private int orientation;
    /**
     * Index into the frame-rate table in initFrameRecorder.
     */
    private int speedOtion;

    @Override
    protected void onHandleIntent(Intent intent) {

        // A partial wake lock keeps the CPU running with the screen off during the encode;
        // releaseFramework frees it on every return path.
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GrandVideo");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        orientation = intent.getIntExtra("orientation", 0);
        inputAudioFile = intent.getStringExtra("audioUri");
        inputVideoFile = intent.getStringExtra("videoUri");
        // Defaults: audioOption 1 copies the source's own audio, and videoSpeed 2 keeps the source
        // frame rate.
        audioOption = intent.getIntExtra("audioOption", 1);
        musicPosition = intent.getIntExtra("musicPosition", 0);
        startTime = intent.getIntExtra("startTime", 0);
        endTime = intent.getIntExtra("endTime", 0);
        speedOtion = intent.getIntExtra("videoSpeed", 2);

        iplBuffer = new IPLBuffer();

        // The constructor opens the file at once, so the frame rate check and the seeks below work
        // before the thread runs.
        imageGrabber = new ImageGrabber(inputVideoFile, iplBuffer);
        try {
            // Above 120 fps the job is dropped before any thread or recorder exists; grabberThread
            // is still null, so releaseFramework mainly frees the wake lock and resets the flags.
            if (imageGrabber.getFrameRate() > 120) {
                Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
                imageGrabber.stop();
                imageGrabber.release();
                releaseFramework();
                return;
            }
        } catch (FrameGrabber.Exception ignored) {
        }
        // Created here, started only once setup has succeeded.
        grabberThread = new Thread(imageGrabber);

        // convert the trim range from milliseconds to frame numbers
        try {
            // setVideoTimestamp takes microseconds, so 2000 ms becomes 2,000,000 µs; it stops on
            // a picture, not a sound frame, so at 30 fps getFrameNumber then reports frame 60.
            imageGrabber.setVideoTimestamp(startTime * 1000);
            startTime = imageGrabber.getFrameNumber();
            imageGrabber.setVideoTimestamp(endTime * 1000);
            endTime = imageGrabber.getFrameNumber();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        // Example: frames 60 and 150 give 90; the recording and grabbing loops are inclusive and
        // run 91 times.
        numberofRecordedFrames = (int) (endTime - startTime);
        // Must come before initFrameRecorder, which takes the output's audio channel count from
        // this grabber when an outside audio file is given.
        if (inputAudioFile != null) prepareSoundGrabber();
        initFrameRecorder();
        // initFrameRecorder leaves no recorder when it or its probe grabber fails to start.
        if (recorder == null) {
            Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception ignored) {
            }
            releaseFramework();
            return;
        }
        // The grabber thread seeks to startTime as soon as it runs, so it must start only after
        // startTime and endTime hold frame numbers, and after the recorder has started, so a job
        // that ends above leaves no thread grabbing.
        grabberThread.start();
        // Also sets processingFrame to the total and puts the service in the foreground.
        createCustomNotification();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Same inclusive bounds as ImageGrabber.run, so both sides handle the same number of
        // entries; take() blocks until the grabber has queued the next one.
        for (long i = startTime; i <= endTime; i++) {
            if (Utility.isCancelProgress)
                break;
            try {
                IplImages iplImages = iplBuffer.get();
                // Empty entries stand for failed decodes or a cancel wake-up; they are skipped but
                // still counted.
                if (iplImages.iplImages != null) {
                    recorder.record(converterToMat.convert(iplImages.iplImages));
                    // The native image is freed once recorded, since the queue entry was its only
                    // holder.
                    iplImages.iplImages.release();
                }
                processingFrame--;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            if (audioOption == 1 && !Utility.isCancelProgress) {
                // A separate grabber is opened because imageGrabber belongs to the grabber thread
                // and is released there.
                FFmpegFrameGrabber tempGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    tempGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                // The audio length comes from the source frame rate, so it spans the original
                // clip: 90 frames at 30 fps give 3 s, that is 3,000,000 µs.
                long audioTime = (long) (((float) (endTime - startTime) / tempGrabber.getFrameRate()) * 1000000);
                try {
                    // Reads the original millisecond start from the intent, because the field now
                    // holds a frame number.
                    tempGrabber.setTimestamp(intent.getIntExtra("startTime", 0) * 1000);
                } catch (FrameGrabber.Exception ignored) {
                }
                // The end is measured from where the seek landed, not from zero.
                audioTime = audioTime + tempGrabber.getTimestamp();
                while (tempGrabber.getTimestamp() < audioTime) {
                    try {
                        if (Utility.isCancelProgress) break;
                        Frame soundFrame = tempGrabber.grabFrame();
                        // grabFrame returns both pictures and sound; only frames without an image
                        // are recorded here.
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
        } catch (Exception ignored) {
        }
        // audioOption 3 takes sound from the outside file instead of the source video; values
        // other than 1 and 3 add no audio.
        if (soundGrabber != null && audioOption == 3 && !Utility.isCancelProgress) {
            try {
                soundGrabber.setTimestamp(musicPosition * 1000);
            } catch (FrameGrabber.Exception ignored) {

            }
            // Here the length follows the output frame rate, so the sound matches the recorded
            // playback time: 90 frames at 45 fps give 2 s.
            long audioTime = (long) (((float) (numberofRecordedFrames) / recorder.getFrameRate()) * 1000000);
            audioTime = audioTime + soundGrabber.getTimestamp();
            long duration = soundGrabber.getLengthInTime();
            // Stops at the computed end or at the end of the audio file, whichever comes first; a
            // null frame also marks the end.
            while (soundGrabber.getTimestamp() <= audioTime && duration > soundGrabber.getTimestamp()) {
                try {
                    if (Utility.isCancelProgress) break;
                    Frame f = soundGrabber.grabFrame();
                    if (f == null) break;
                    if (f.image == null)
                        recorder.record(f);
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
        // Runs after a normal finish and after a cancel alike, finishing the output before the
        // media scan.
        releaseFramework();
        scanMedia();
        processingFrame = 0;
        numberofRecordedFrames = 0;
    }

    public TrimCreator() {
        // IntentService uses this name for its worker thread, which runs onHandleIntent.
        super("TrimCreator");

    }


    /**
     * Wraps an image so a queue entry can carry null, which ArrayBlockingQueue itself rejects.
     */
    private class IplImages {
        org.bytedeco.opencv.opencv_core.IplImage iplImages;

        public IplImages(org.bytedeco.opencv.opencv_core.IplImage iplimages) {
            this.iplImages = iplimages;
        }
    }


    private class IPLBuffer {

        /**
         * At most ten native images wait at once; put() blocks when the queue is full, so the
         * grabber runs at most ten frames ahead of the recorder.
         */
        private static final int BUFFER_SIZE = 10;
        private ArrayBlockingQueue<IplImages> queue = new ArrayBlockingQueue<IplImages>(BUFFER_SIZE);

        public void put(IplImages iplImageInfo) throws InterruptedException {
            queue.put(iplImageInfo);
        }

        public IplImages get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Frees native images still queued when recording ends before it takes all the grabber's
         * entries.
         */
        public void releaseQueue() {
            // Counts down from the size at entry; with the grabber thread already joined nothing
            // refills the queue, so take() does not block here.
            for (int i = queue.size(); i > 0; i--) {
                try {
                    IplImages inf = queue.take();
                    if (inf.iplImages != null) {
                        inf.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Reads video frames on its own thread, converts them to RGBA (rotated when needed) and feeds the buffer
    private class ImageGrabber extends FFmpegFrameGrabber implements Runnable {

        IPLBuffer iplBuffer;
        // This thread's own converter; the service's converterToMat is used on the recording thread.
        OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();

        /**
         * Starting in the constructor makes frame rate and seeking usable on the service thread
         * before run() begins.
         */
        public ImageGrabber(String filename, IPLBuffer iplbuffer) {
            super(filename);
            iplBuffer = iplbuffer;
            try {
                super.start();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                // The frame number was found through this same grabber in onHandleIntent, so both
                // use one numbering.
                setVideoFrameNumber((int) TrimCreator.this.startTime);
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            org.bytedeco.opencv.opencv_core.IplImage _current = null;
            org.bytedeco.opencv.opencv_core.IplImage _copy = null;
            // orientation already holds the value from initFrameRecorder, since the thread starts
            // after it.
            if (orientation == 0) {
                for (long frm = TrimCreator.this.startTime; frm <= TrimCreator.this.endTime; frm++) {
                    if (Utility.isCancelProgress)
                        break;
                    try {
                        // grabImage skips audio frames, so each pass yields a picture or null.
                        _current = converterToMat.convertToIplImage(grabImage());
                        if (_current != null) {
                            // Same size and depth but four channels; CV_BGR2RGBA also fills the
                            // alpha channel.
                            _copy = org.bytedeco.opencv.opencv_core.IplImage.create(_current.width(), _current.height(), _current.depth(), 4);
                            opencv_imgproc.cvCvtColor(_current, _copy, opencv_imgproc.CV_BGR2RGBA);

                        } else {
                            _copy = null;
                        }
                        // The RGBA copy now belongs to the queue and then to the recording loop,
                        // which frees it.
                        iplBuffer.put(new IplImages(_copy));
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        // A picture that fails to decode still gets its entry, so each take() in
                        // onHandleIntent is matched.
                        try {
                            iplBuffer.put(new IplImages(null));
                        } catch (InterruptedException ignored) {
                        }
                    } catch (java.lang.Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                for (long frm = TrimCreator.this.startTime; frm <= TrimCreator.this.endTime; frm++) {
                    if (Utility.isCancelProgress)
                        break;
                    try {
                        _current = converterToMat.convertToIplImage(grabImage());
                        if (_current != null) {
                            // Width and height are swapped for the transpose; transposing and then
                            // flipping around the vertical axis rotates the picture 90 degrees
                            // clockwise.
                            org.bytedeco.opencv.opencv_core.IplImage iplimage = org.bytedeco.opencv.opencv_core.IplImage.create(_current.height(), _current.width(), _current.depth(), _current.nChannels());
                            opencv_core.cvTranspose(_current, iplimage);
                            opencv_core.cvFlip(iplimage, iplimage, 1);
                            _copy = org.bytedeco.opencv.opencv_core.IplImage.create(iplimage.width(), iplimage.height(), iplimage.depth(), 4);
                            opencv_imgproc.cvCvtColor(iplimage, _copy, opencv_imgproc.CV_BGR2RGBA);
                            // Only the intermediate image is freed here; the RGBA copy belongs to
                            // the queue.
                            iplimage.release();
                        } else {
                            _copy = null;
                        }
                        iplBuffer.put(new IplImages(_copy));
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        // A picture that fails to decode still gets its entry, so each take() in
                        // onHandleIntent is matched.
                        try {
                            iplBuffer.put(new IplImages(null));
                        } catch (InterruptedException ignored) {
                        }
                    } catch (java.lang.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A cancel ends the loops early; this empty entry wakes a take() already waiting in
            // onHandleIntent, which finds the queue empty, so the offer has room.
            if (Utility.isCancelProgress)
                iplBuffer.queue.offer(new IplImages(null));
            // The grabber closes itself on its own thread once its loop ends.
            try {
                stop();
                release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * Opens the video with audio channels set to 0 and queues frames without colour conversion,
     * using the service's converterToMat.
     */
    private class ImageGrabberAudioless extends FFmpegFrameGrabber implements Runnable {

        IPLBuffer iplBuffer;

        public ImageGrabberAudioless(String filename, IPLBuffer iplbuffer) {
            super(filename);
            iplBuffer = iplbuffer;
            try {
                setAudioChannels(0);
                super.start();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                setFrameNumber((int) TrimCreator.this.startTime);
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            org.bytedeco.opencv.opencv_core.IplImage _previous = null;
            for (long frm = TrimCreator.this.startTime; frm <= TrimCreator.this.endTime; frm++) {
                if (Utility.isCancelProgress)
                    break;
                try {
                    org.bytedeco.opencv.opencv_core.IplImage _curent = converterToMat.convertToIplImage(grab());
                    if (_curent != null) {
                        // Every picture is first rotated 90 degrees clockwise.
                        org.bytedeco.opencv.opencv_core.IplImage iplimage = org.bytedeco.opencv.opencv_core.IplImage.create(_curent.height(), _curent.width(), _curent.depth(), _curent.nChannels());
                        opencv_core.cvTranspose(_curent, iplimage);
                        opencv_core.cvFlip(iplimage, iplimage, 1);
                        if (orientation == 0) {
                            // For orientation 0 a second transpose and a flip around the
                            // horizontal axis undo that rotation, so the queued frame keeps the
                            // source layout.
                            org.bytedeco.opencv.opencv_core.IplImage iplimage2 = org.bytedeco.opencv.opencv_core.IplImage.create(iplimage.height(), iplimage.width(), iplimage.depth(), iplimage.nChannels());
                            opencv_core.cvTranspose(iplimage, iplimage2);
                            opencv_core.cvFlip(iplimage2, iplimage2, 0);
                            _previous = iplimage2;
                            iplBuffer.put(new IplImages(_previous));
                            iplimage.release();
                        } else {
                            _previous = iplimage;
                            iplBuffer.put(new IplImages(_previous));
                        }
                    } else {
                        // A null picture still queues an entry, keeping the count in step with the
                        // recording loop.
                        iplBuffer.put(new IplImages(null));
                    }

                } catch (java.lang.Exception ignored) {
                }
            }
            try {
                stop();
                release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }


    }

    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    private void initFrameRecorder() {
        // Output goes to a fixed folder at the root of external storage, created when missing.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/GrandVideo";
        dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp in the name keeps successive outputs apart.
        outputVideoFile = dir.getAbsolutePath() + "/GrandVideo_" + getCurrentTime()
                + ".mp4";

        // The rotation key is read only from API 17 on; a video without it makes parseShort throw
        // on null, which is caught and keeps the intent's orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String s = mediaMetadataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                orientation = Short.parseShort(s);
            } catch (Exception ignored) {

            }

        }

        // A throwaway grabber reads the first decoded picture to learn the output size and source
        // frame rate, and is closed in finally.
        FFmpegFrameGrabber frameGrabber = null;
        try {
            frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
            frameGrabber.start();
            org.bytedeco.opencv.opencv_core.IplImage _curent = converterToMat.convertToIplImage(frameGrabber.grab());
            // Skips audio frames until a picture arrives; a file without video throws instead, so
            // the recorder stays null.
            while (_curent == null) {
                if (!frameGrabber.hasVideo())
                    throw new FrameGrabber.Exception("No pictures in " + inputVideoFile);
                _curent = converterToMat.convertToIplImage(frameGrabber.grab());
            }
            // rotated videos are recorded with width and height swapped
            if (orientation == 0) {
                // Audio channels come from the outside file when one is given, otherwise from the
                // source video.
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, _curent.width(), _curent.height(), frameGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, _curent.width(), _curent.height(), soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, _curent.height(), _curent.width(), frameGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, _curent.height(), _curent.width(), soundGrabber.getAudioChannels());
                }
            }
            // MPEG-4 video in an MP4 container at 2 Mbit/s.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(2000000);
            // Every picture in range is recorded, so this rate sets playback speed: 90 frames from
            // a 30 fps source last 3 s at option 2, 1.5 s at option 0 (60 fps) and 22.5 s at
            // option 4 (4 fps).
            switch (speedOtion) {
                case 0:
                    recorder.setFrameRate(60.00d);
                    break;
                case 1:
                    recorder.setFrameRate(45.00d);
                    break;
                case 2:
                    recorder.setFrameRate(frameGrabber.getFrameRate());
                    break;
                case 3:
                    recorder.setFrameRate(10.00d);
                    break;
                case 4:
                    recorder.setFrameRate(4d);
                    break;
                default:
                    recorder.setFrameRate(frameGrabber.getFrameRate());
            }
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            // A null recorder tells onHandleIntent that setup failed.
            recorder = null;
        } catch (FrameGrabber.Exception e) {
            recorder = null;
        } finally {
            try {
                frameGrabber.stop();
                frameGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }


    private String getCurrentTime() {
        // Gives day_month_year and 12-hour time with milliseconds; the space between date and time
        // becomes an underscore.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy hh_mm_ss_SSS", Locale.US);
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime()).replaceAll(" ", "_");
    }

    private void createCustomNotification() {
        // Starting at the total makes the bar begin at 0 percent.
        processingFrame = numberofRecordedFrames;
        int icon = R.drawable.ic_launcher;
        // The Cancel action sends this broadcast with notification id 17 as an extra.
        Intent intentBT = new Intent("com.goldenqueen.cancel");
        intentBT.putExtra("notificationId", 17);
        PendingIntent btPendingIntent = PendingIntent.getBroadcast(this, 0, intentBT, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle("GrandVideo")
                        .setTicker("GrandVideo Processing started")
                        .setContentText("Processing...")
                        .addAction(R.drawable.notification_cancel, "Cancel", btPendingIntent).setAutoCancel(false)
                        .setOngoing(true).setPriority(Notification.PRIORITY_MAX).setWhen(0);

        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mNotifyMgr.notify(17, notification);
        // Same id 17, so the progress notification doubles as the foreground notification.
        startForeground(17, notification);
        // Polls every 500 ms until Utility.isVideoProcressing turns false, which releaseFramework
        // and the scan callback both do.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int revDot = 0;
                while (Utility.isVideoProcressing) {
                    String notifyDots = "";
                    revDot++;
                    // revDot % 4 cycles the text through 1, 2, 3 and 0 dots.
                    for (int k = revDot % 4; k > 0; k--) {
                        notifyDots = notifyDots.concat(".");
                    }
                    int total = numberofRecordedFrames;
                    // Example: 200 frames with 150 still pending gives inc 75 and a bar at 25; a
                    // zero total reports 0 instead of dividing by zero.
                    int inc = total != 0 ? processingFrame * 100 / total : 0;
                    int decInc = 100 - inc;
                    mBuilder.setProgress(100, decInc, false);
                    mBuilder.setContentText("Processing".concat(notifyDots));
                    mNotifyMgr.notify(17, mBuilder.build());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }

                }

                mBuilder.setContentText("Video prepared").setProgress(0, 0, false);
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(false);
                // Posted to the main thread: a separate completion notification, id 129, opens
                // MainActivity with its parent stack, then stopForeground(true) removes the id 17
                // notification.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent resultIntent = new Intent(TrimCreator.this, MainActivity.class);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(TrimCreator.this);
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                        final NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(TrimCreator.this)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle("GrandVideo")
                                        .setTicker("Video saved in your SD card")
                                        .setContentText("Video saved in SD card").setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
                                        .setWhen(0);

                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(129, mBuilder.build());
                        stopForeground(true);

                    }
                });

            }
        }).start();
    }

    /**
     * Tears down in a set order: join the grabber thread, free its queued images, release the wake
     * lock and outside audio grabber, then stop the recorder, which finishes the output file.
     */
    private void releaseFramework() {

        try {
            // The grabber thread is ended while the cancel flag is still set, so it cannot go on
            // grabbing into a queue that nobody takes from; what it queued is freed next.
            if (grabberThread != null) {
                grabberThread.interrupt();
                // join waits for run() to close its grabber, so releaseQueue then sees every entry
                // that thread will ever put.
                grabberThread.join();
            }
            if (iplBuffer != null) iplBuffer.releaseQueue();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null && soundGrabber != null) {
                try {
                    soundGrabber.stop();
                    soundGrabber.release();
                } catch (FrameGrabber.Exception ignored) {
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
        // Clearing isVideoProcressing ends the notification loop, which then posts the completion
        // notification.
        Utility.isVideoProcressing = false;
        Utility.isCancelProgress = false;
    }

    @Override
    public void onDestroy() {

        // The toast appears only when the output file was created.
        if (outputVideoFile != null && new File(outputVideoFile).exists())
            Toast.makeText(this, "Video saved in SD card", Toast.LENGTH_SHORT).show();

        super.onDestroy();
    }

    private void scanMedia() {
        try {
            // Asks the media scanner to index the new file so gallery apps can list it; the
            // callback clears both flags once more.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Utility.isVideoProcressing = false;
                            Utility.isCancelProgress = false;
                        }
                    });
        } catch (Exception ignored) {
        }
    }

}
