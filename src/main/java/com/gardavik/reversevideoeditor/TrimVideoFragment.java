/*
 * Lets the user pick a video, preview it in a VideoView and mark a start and end time with a
 * two-thumb RangeSeekBar, optionally choosing music and a playback speed, then hands everything to
 * TrimCreator or DeleteSection as a background service. Control runs from the pick result into
 * displaySelectedVideo, then through the VideoView prepared listener into setupBar, which binds
 * the seek listener that keeps startVideoTime, endVideoTime and the three time labels in step.
 * Fields shared across callbacks (videoSource, the two times, isSetUpBar, lastSeekIndex, audio and
 * speed choices) carry state between these steps, and generateVideo reads them all at the end.
 */
package com.gardavik.reversevideoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardavik.reversevideoeditor.generatorservices.DeleteSection;
import com.gardavik.reversevideoeditor.generatorservices.TrimCreator;
import com.gardavik.reversevideoeditor.inapputil.Utility;

import java.io.IOException;

/**
 * Fragment hosted by MainActivity; generateVideo casts getActivity() to MainActivity, so it must
 * be attached there.
 */
public class TrimVideoFragment extends Fragment {
    protected static final String TAG = "EditVideoFragment";
    /**
     * Request codes that let onActivityResult tell a video pick (1311) apart from an AudioScreen
     * result (1001).
     */
    private final int selectVideoRequest = 1311;
    private final int sendAudioRequest = 1001;
    private VideoView videoView;
    private Button generateVideoButton, selectVideoButton, musicButton, speedButton, textButton;
    private TextView timeViewLeft, timeViewRight, selectVideoTextView, timeViewMiddle;
    private RangeSeekBar rangeSeekBar;
    /**
     * startVideoTime and endVideoTime are milliseconds from the range bar; orientation is 2 or 0
     * as set by the size listener in displaySelectedVideo.
     */
    private int orientation, startVideoTime, endVideoTime, musicPosition;
    private String audioSource;
    private String videoSource;
    /**
     * audioOption starts at 1 and videoSpeed at 2, the same values used as defaults when
     * AudioScreen returns nothing or the speed dialog is left unchanged (2 is "original").
     */
    private int audioOption = 1, videoSpeed = 2;
    /**
     * Times in milliseconds: minTime is the shortest accepted video, and maxtime is 30000 without
     * the in-app flag and 3600000 with it.
     */
    private int minTime = 1000, maxtime = 30000;
    /**
     * isSetUpBar tells the VideoView prepared listener whether to build the range bar or only
     * reseek; lastSeekIndex is true when the start thumb (index 0) was moved last and false for
     * the end thumb.
     */
    private boolean isSetUpBar = false, lastSeekIndex = true;
    private AdView mAdView;
    private Preference preference;

    public TrimVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded first because the in-app flag below decides ads and maxtime.
        preference = Preference.getPreference(getActivity());

        View rootView = inflater
                .inflate(R.layout.trim_video_fragment, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.editVideoView);
        rangeSeekBar = (RangeSeekBar) rootView.findViewById(R.id.seek_bar);
        rangeSeekBar.setRange(new ColorDrawable(Color.GREEN));
        rangeSeekBar.setTrack(new ColorDrawable(Color.parseColor("#303030")));
        timeViewLeft = (TextView) rootView.findViewById(R.id.left_pointer);
        timeViewRight = (TextView) rootView.findViewById(R.id.right_pointer);
        timeViewMiddle = (TextView) rootView.findViewById(R.id.middle_pointer);
        selectVideoTextView = (TextView) rootView
                .findViewById(R.id.selectvieotextview);
        selectVideoTextView.setOnClickListener(new VideoClickListener());

        selectVideoButton = (Button) rootView.findViewById(R.id.selectVideoBtn);
        selectVideoButton.setOnClickListener(new VideoClickListener());

        musicButton = (Button) rootView.findViewById(R.id.selectMusicBtn);
        musicButton.setOnClickListener(new AudioClickListener());

        generateVideoButton = (Button) rootView.findViewById(R.id.generateBtn);
        generateVideoButton.setOnClickListener(new GenerateVideoListener());

        speedButton = (Button) rootView.findViewById(R.id.selectSpeedBtn);
        speedButton.setOnClickListener(new SpeedClickListener());

        // Without the in-app flag the banner is shown and loaded, and a loaded interstitial from
        // MainActivity is shown; with the flag mAdView stays null, which is why onResume
        // null-checks it.
        if (!preference.getInAppFlag()) {
            maxtime = 30000;
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            }
        } else {
            maxtime = 3600000;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the flag on every resume so a purchase made while the fragment was paused
        // raises maxtime and hides a banner already shown.
        if (preference.getInAppFlag()) {
            maxtime = 3600000;
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
        // Pairs with stopPlayback in onPause so returning to the screen reopens the current video.
        videoView.resume();
    }

    /**
     * Opens a small dialog where choosing "trim" calls generateVideo(true) and choosing "delete"
     * calls generateVideo(false); with no video selected (or after a rejected one cleared
     * videoSource) it only shows a toast.
     */
    private class GenerateVideoListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (videoSource == null) {
                Toast.makeText(getActivity(), "Please select a video first.", Toast.LENGTH_LONG).show();
            } else {
                final Dialog settingsDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                settingsDialog.setContentView(R.layout.trim_selection_dialog);
                Window window = settingsDialog.getWindow();
                WindowManager.LayoutParams layout = window.getAttributes();
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                settingsDialog.setCanceledOnTouchOutside(false);
                settingsDialog.show();

                RadioButton radioTrim = (RadioButton) settingsDialog.findViewById(R.id.radio_trim);
                RadioButton radioDelete = (RadioButton) settingsDialog.findViewById(R.id.radio_delete);

                radioTrim.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generateVideo(true);
                        settingsDialog.cancel();
                    }
                });
                radioDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generateVideo(false);
                        settingsDialog.cancel();
                    }
                });
                // setChecked only preselects the trim option; it does not fire the click
                // listeners, so nothing is generated until the user taps a choice.
                radioTrim.setChecked(true);
            }
        }
    }

    /**
     * flag true starts TrimCreator, false starts DeleteSection; both receive the same extras, so
     * any change to an extra name must match both services.
     */
    private void generateVideo(boolean flag) {
        Intent intent;
        // Set before the service starts so other code reading Utility.isVideoProcressing sees the
        // job as running.
        Utility.isVideoProcressing = true;
        if (flag) {
            intent = new Intent(getActivity(), TrimCreator.class);
        } else {
            intent = new Intent(getActivity(), DeleteSection.class);
        }
        intent.putExtra("videoUri", videoSource);
        intent.putExtra("orientation", orientation);
        // audioSource is null until AudioScreen returns one, so the service can receive a null
        // audio path.
        intent.putExtra("audioUri", audioSource);
        intent.putExtra("audioOption", audioOption);
        intent.putExtra("videoSpeed", videoSpeed);
        intent.putExtra("musicPosition", musicPosition);
        // startTime and endTime are the range bar values in milliseconds, e.g. 2000 and 9500 for a
        // cut from 00:02 to 00:09.
        intent.putExtra("startTime", startVideoTime);
        intent.putExtra("endTime", endVideoTime);
        getActivity().startService(intent);
        Toast.makeText(getActivity(), "Processing started in background, you can move out from GrandVideo.", Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).displayView(0);
    }

    /**
     * Used by both the "select video" text and button; the result arrives in onActivityResult
     * under selectVideoRequest.
     */
    private class VideoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");
            startActivityForResult(Intent.createChooser(intent, "Select Video"),
                    selectVideoRequest);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new pick resets isSetUpBar so that the next prepare rebuilds the bar for the new
        // duration. The view stays on top until setupBar, or a video that cannot be opened,
        // lowers it.
        if (requestCode == selectVideoRequest && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri selectedVideoLocation = data.getData();
            videoSource = Utility.getRealPathFromURI(getActivity(), selectedVideoLocation);
            isSetUpBar = false;
            videoView.setZOrderOnTop(true);
            displaySelectedVideo();
        }
        // Independent of the video branch; missing extras fall back to audioOption 1 and
        // musicPosition 0.
        if (requestCode == sendAudioRequest && resultCode == Activity.RESULT_OK && data != null) {
            audioSource = data.getStringExtra("audioSource");
            audioOption = data.getIntExtra("audioOption", 1);
            musicPosition = data.getIntExtra("musicPosition", 0);
        }
    }

    /**
     * A second MediaPlayer reads the file before the VideoView gets it. Files shorter than minTime
     * (1000 ms) or that it cannot open clear videoSource, so the generate button refuses them.
     */
    private void displaySelectedVideo() {
        MediaPlayer mp = new MediaPlayer();
        try {
            // setDataSource and prepare run synchronously on the calling thread; any of the caught
            // exceptions skips the listeners below.
            mp.setDataSource(videoSource);
            mp.prepare();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // For example a 700 ms clip is rejected, while a 1000 ms clip passes since the
                    // check is strictly less than minTime.
                    if (mp.getDuration() < minTime) {
                        Toast.makeText(getActivity(), "Error!", Toast.LENGTH_LONG).show();
                        isSetUpBar = false;
                        videoSource = null;
                        mp.release();
                    } else {
                        if (mp != null) {
                            mp.release();
                        }
                        // The VideoView is given the path in a posted Runnable on the current
                        // thread's Handler, after the probing player has been released.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.setVideoURI(Uri.parse(videoSource));
                                videoView.setOnPreparedListener(MyVideoViewPreparedListener);
                                videoView.setOnErrorListener(myVideoViewErrorListener);
                                videoView.requestFocus();
                            }
                        });
                    }
                }
            });
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int w,
                                               int h) {
                    // 2 for portrait-shaped videos, 0 otherwise
                    if (w < h)
                        orientation = 2;
                    else
                        orientation = 0;
                }
            });
        } catch (IllegalArgumentException | SecurityException
                | IllegalStateException | IOException | NullPointerException e) {
            // A null path (setDataSource(null) throws NullPointerException) or one the player
            // cannot open: the source is cleared as for a short video, so Generate refuses it.
            mp.release();
            Toast.makeText(getActivity(), "Error!, Please check the selected video", Toast.LENGTH_SHORT).show();
            videoSource = null;
            videoView.setZOrderOnTop(false);
        }
    }

    /**
     * Runs each time the VideoView finishes preparing: the first time for a new pick it builds the
     * bar, and on later prepares (such as after resume) it seeks back to the thumb moved last so
     * the preview matches the selection.
     */
    MediaPlayer.OnPreparedListener MyVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!isSetUpBar) {
                setupBar(mp);
            } else {
                if (lastSeekIndex) {
                    videoView.seekTo(startVideoTime);
                } else {
                    videoView.seekTo(endVideoTime);
                }
            }
        }
    };

    /**
     * Returning true marks the error as handled, so the VideoView does not go on to call a
     * completion listener for it.
     */
    MediaPlayer.OnErrorListener myVideoViewErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(getActivity(),
                    "Error!, Please check the selected video",
                    Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    /**
     * Resets the selection to the whole video: range 0 to the duration, both thumbs at the ends,
     * and labels showing 0, the duration and their difference.
     */
    private void setupBar(MediaPlayer mp) {
        // Lowers the view raised in onActivityResult so the controls drawn over it are visible
        // again.
        videoView.setZOrderOnTop(false);
        // start() followed at once by pause() leaves the view paused; seekTo(1) below then moves
        // it to the first millisecond.
        videoView.start();
        videoView.pause();
        selectVideoTextView.setVisibility(View.GONE);
        rangeSeekBar.setScaleRangeMin(0);
        startVideoTime = 0;
        endVideoTime = mp.getDuration();
        rangeSeekBar.setScaleRangeMax(endVideoTime);
        videoView.seekTo(1);
        timeViewLeft.setText(getTimeForTrackFormat(0, true));
        timeViewRight.setText(getTimeForTrackFormat(endVideoTime, true));
        timeViewMiddle.setText(getTimeForTrackFormat(endVideoTime - startVideoTime, true));
        rangeSeekBar.setThumbValue(0, 0);
        rangeSeekBar.setThumbValue(1, endVideoTime);
        // The seek listener is attached only after the thumbs are placed, so placing them does not
        // run onSeek.
        rangeSeekBar.setListener(rangeSeekBarListener);
        // Set last so that later prepares of the same video take the reseek branch instead of
        // resetting the selection.
        isSetUpBar = true;
    }

    private RangeSeekBar.RangeSeekBarListener rangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {
        @Override
        public void onSeekStart(RangeSeekBar sender, int thumb, float value) {
        }

        @Override
        public void onSeekStop(RangeSeekBar sender, int thumb, float value) {
        }

        // thumb 0 is the start, any other index the end; the float value is truncated, so 1234.9
        // becomes 1234 ms, and the preview seeks to the moved thumb.
        @Override
        public void onSeek(RangeSeekBar sender, int thumb, float value) {
            if (thumb == 0) {
                startVideoTime = (int) value;
                sender.setThumbValue(0, startVideoTime);
                timeViewLeft.setText(getTimeForTrackFormat(startVideoTime, true));
                lastSeekIndex = true;
            } else {
                endVideoTime = (int) value;
                sender.setThumbValue(1, endVideoTime);
                timeViewRight.setText(getTimeForTrackFormat(endVideoTime, true));
                lastSeekIndex = false;

            }
            videoView.seekTo((int) value);
            // The middle label shows the selected length; a 2000 to 9500 selection gives 7500 ms,
            // shown as "00:07".
            timeViewMiddle.setText(getTimeForTrackFormat(endVideoTime - startVideoTime, true));
        }

        @Override
        public void onCreate(RangeSeekBar sender, int thumb, float value) {
        }
    };

    /**
     * Formats milliseconds as minutes:seconds, dropping the sub-second part; 75500 with the flag
     * gives minutes 1, seconds 15 and "01:15", while 605000 gives "10:05" either way.
     */
    public static String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {
        int minutes = timeInMills / (1000 * 60);
        int seconds = (timeInMills - minutes * 60 * 1000) / 1000;
        String time = "";
        // The flag pads only single-digit minutes; 3600000 ms still becomes "60:00", and minutes
        // are never wrapped into hours.
        if (display2DigitsInMinsSection && minutes < 10) {
            time += "0";
        }
        time += minutes + ":";

        if (seconds < 10) {
            time += "0" + seconds;
        } else {
            time += seconds;
        }
        return time;
    }

    /**
     * Passes the current audio choices so AudioScreen can start from them; its reply is read under
     * sendAudioRequest.
     */
    private class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), AudioScreen.class);
            intent.putExtra("audioSource", audioSource);
            intent.putExtra("audioOption", audioOption);
            intent.putExtra("musicPosition", musicPosition);
            startActivityForResult(intent, sendAudioRequest);
        }
    }

    private class SpeedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            displaySpeedDialog();
        }
    }

    /**
     * Shows the speed choices, closed only by the close text since outside touches are ignored;
     * the radio listener writes videoSpeed straight away, so there is no separate confirm step.
     */
    private void displaySpeedDialog() {
        final Dialog settingsDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        settingsDialog.setContentView(R.layout.speed_selector);
        Window window = settingsDialog.getWindow();
        WindowManager.LayoutParams layout = window
                .getAttributes();
        layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        settingsDialog.setCanceledOnTouchOutside(false);
        settingsDialog.show();
        TextView closedialog = (TextView) settingsDialog.findViewById(R.id.closespeeddialog);
        closedialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsDialog.cancel();
            }
        });

        OnRadioSpeedClickedListener onRadioButtonClickedListener = new OnRadioSpeedClickedListener();

        RadioButton radioVeryFast = (RadioButton) settingsDialog.findViewById(R.id.radio_verfast);
        RadioButton radiofast = (RadioButton) settingsDialog.findViewById(R.id.radio_fast);
        RadioButton radioOriginal = (RadioButton) settingsDialog.findViewById(R.id.radio_original);
        RadioButton radioSlow = (RadioButton) settingsDialog.findViewById(R.id.radio_slow);
        RadioButton radioVerySlow = (RadioButton) settingsDialog.findViewById(R.id.radio_veryslow);

        radioVeryFast.setOnClickListener(onRadioButtonClickedListener);
        radiofast.setOnClickListener(onRadioButtonClickedListener);
        radioOriginal.setOnClickListener(onRadioButtonClickedListener);
        radioSlow.setOnClickListener(onRadioButtonClickedListener);
        radioVerySlow.setOnClickListener(onRadioButtonClickedListener);

        // Preselects the radio matching videoSpeed: 0 very fast, 1 fast, 2 original, 3 slow, 4
        // very slow; any other value leaves none checked.
        if (videoSpeed == 0) {
            radioVeryFast.setChecked(true);
        } else if (videoSpeed == 1) {
            radiofast.setChecked(true);
        } else if (videoSpeed == 2) {
            radioOriginal.setChecked(true);
        } else if (videoSpeed == 3) {
            radioSlow.setChecked(true);
        } else if (videoSpeed == 4) {
            radioVerySlow.setChecked(true);
        }
    }

    /**
     * Maps the tapped radio's id to the same 0 to 4 scale used in displaySpeedDialog; a tap that
     * leaves the button unchecked keeps the old speed.
     */
    private class OnRadioSpeedClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean checked = ((RadioButton) view).isChecked();
            switch (view.getId()) {
                case R.id.radio_original:
                    if (checked) {
                        videoSpeed = 2;
                    }
                    break;
                case R.id.radio_verfast:
                    if (checked) {
                        videoSpeed = 0;
                    }
                    break;
                case R.id.radio_fast:
                    if (checked) {
                        videoSpeed = 1;
                    }
                    break;
                case R.id.radio_slow:
                    if (checked) {
                        videoSpeed = 3;
                    }
                    break;
                case R.id.radio_veryslow:
                    if (checked) {
                        videoSpeed = 4;
                    }
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the VideoView's player while paused; onResume calls resume() to reopen it,
        // which again runs MyVideoViewPreparedListener.
        videoView.stopPlayback();
    }
}
