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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardavik.reversevideoeditor.generatorservices.ReverseCreator;
import com.gardavik.reversevideoeditor.inapputil.Utility;

import java.io.IOException;

public class ReverseVideoFragment extends Fragment {

	// Request codes
	private final int selectVideoRequest = 1211;
	private final int sendAudioRequest = 1201;

	// For log
	protected static final String TAG = "ReverseVideoFragment";

	// Video source
	private String videoSource;

	// Minimum time onvideo selection
	private int minTime = 1000;

	// Max video selection time
	private int maxtime = 30000;

	// Time rang seekbar
	private RangeSeekBar rangeSeekBar;

	// Audio source
	private String audioSource;
	
	// get audio option
	private int audioOption = 1;
	
	// video option
	private int videoSpeed = 2;
	
	// Video orientation
	private int orientation;

	// For preferences
	private Preference preference;

	// Seekbar positions
	private int endVideoTime;
	private int startVideoTime;
	private int musicPosition;
	
	// Views associated with range seekbar
	private TextView timeViewLeft;
	private TextView timeViewRight;
	
	// Generate video button
	private Button generateVideoButton;

	// Add music button
	private Button musicButton;
	
	// Video preview view
	private VideoView videoView;

	// Video select view
	private TextView selectVideoTextView;

	// For ads
	private AdView mAdView;

	// Add video buton
	private Button selectVideoButton;

	// Time for middle view
	private TextView timeViewMiddle;

	// Speed select button
	private Button speedButton;
	
	// Check seekbar is initialized or not
	private boolean isSetUpBar = false;

	// Whether the last seek moved the start thumb.
	private boolean lastSeekIndex = true;

	// Video inistialized listener
	MediaPlayer.OnPreparedListener MyVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The VideoView prepares again whenever it reloads, so only the first prepare after a
			// new selection builds the bar; later ones reseek the preview to the thumb moved last.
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
	
	// Video playing error listener
	MediaPlayer.OnErrorListener myVideoViewErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Toast.makeText(getActivity(), "Error!, Please check the selected video", Toast.LENGTH_SHORT).show();
			// Returning true marks the error as handled, so the VideoView shows no dialog of its
			// own and does not call a completion listener.
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// Get the current preference settings from the Application
		preference = Preference.getPreference(getActivity());

		// Create the view for the fragment
		View rootView = inflater.inflate(R.layout.reverse_video_fragment,
				container, false);

		// Getting the all views for initialization.
		videoView = (VideoView) rootView.findViewById(R.id.reveseVideoView);
		rangeSeekBar = (RangeSeekBar) rootView.findViewById(R.id.seek_bar);
		// Green marks the selected range over a dark track.
		rangeSeekBar.setRange(new ColorDrawable(Color.GREEN));
		rangeSeekBar.setTrack(new ColorDrawable(Color.parseColor("#303030")));

		// Time view left
		timeViewLeft = (TextView) rootView.findViewById(R.id.left_pointer);

		// Right time view
		timeViewRight = (TextView) rootView.findViewById(R.id.right_pointer);

		// Middle time view
		timeViewMiddle = (TextView) rootView.findViewById(R.id.middle_pointer);

		// Select video text view
		selectVideoTextView = (TextView) rootView
			.findViewById(R.id.selectvieotextview);
		selectVideoTextView.setOnClickListener(new VideoClickListener());

		// Select video button
		selectVideoButton = (Button) rootView.findViewById(R.id.selectVideoBtn);
		selectVideoButton.setOnClickListener(new VideoClickListener());

		// Music button
		musicButton = (Button) rootView.findViewById(R.id.selectMusicBtn);
		musicButton.setOnClickListener(new AudioClickListener());

		// Generate video button
		generateVideoButton = (Button) rootView.findViewById(R.id.generateBtn);
		generateVideoButton.setOnClickListener(new GenerateVideoListener());

		// Speed select button
		speedButton = (Button) rootView.findViewById(R.id.selectSpeedBtn);
		speedButton.setOnClickListener(new SpeedClickListener());

		// check user is premier user or not
		if (!preference.getInAppFlag()) {
			// display adds
			maxtime = 30000;
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);

			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Start loading the ad.
			mAdView.loadAd(adRequest);

			// Shown only if already loaded, once each time this view is created.
			if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
				MainActivity.interstitialAd.show();
			}
		} else {
			maxtime = 3600000;
		}
		return rootView;
	}

	// On resume of the fragment
	@Override
	public void onResume() {
		super.onResume();
		// Checked again here so a purchase made while away lifts the limit and hides the banner;
		// mAdView is null when the view was built for a premium user.
		if (preference.getInAppFlag()) {
			maxtime = 3600000;
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
		}
	}

	/*-
		 * Method to display video in videoview. How ever the video will set to videoview
		 * only if the video duration is at least one second.
		 */
	private void displaySelectedVideo() {
		// A separate player reads the duration before the VideoView is given the source.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(videoSource);
			mp.prepare();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					int duration = mp.getDuration();

					// Shorter than minTime (1000 ms): the source is cleared, so Generate asks for
					// a video again.
					if (duration < minTime) {
						Toast.makeText(getActivity(), "Error!", Toast.LENGTH_LONG).show();
						isSetUpBar = false;
						videoSource = null;
						mp.release();
					} else {
						if (mp != null) {
							mp.release();
						}
						// Load the video into the VideoView after releasing the probe player
						new Handler().post(new Runnable() {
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

			// Updating the orientation of video.
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					// Portrait (width < height) is sent as 2; landscape and square both as 0.
					if (width < height) {
						orientation = 2;
					} else {
						orientation = 0;
					}
				}
			});

		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException | IOException | NullPointerException e) {
			// A null path (setDataSource(null) throws NullPointerException) or one the player
			// cannot open: the source is cleared as for a short video, so Generate asks again.
			mp.release();
			Toast.makeText(getActivity(), "Error!, Please check the selected video", Toast.LENGTH_SHORT).show();
			videoSource = null;
			videoView.setZOrderOnTop(false);
		}
	}

	// Activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Video request
		if (requestCode == selectVideoRequest) {
			// Method to process the video selection result
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Retriving the video realpath
				Uri selectedVideoLocation = data.getData();
				// Converted to a file path for MediaPlayer.setDataSource(String).
				videoSource = Utility.getRealPathFromURI(getActivity(), selectedVideoLocation);
				// Setup new bar show user new video
				isSetUpBar = false;
				// The surface stays on top until setupBar, or a video that cannot be opened, moves it
				// back below.
				videoView.setZOrderOnTop(true);
				displaySelectedVideo();
			}
		}

		// AUdio request
		if (requestCode == sendAudioRequest) {
			// Method to process the audio selection result
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Retriving the audio realpath
				audioSource = data.getStringExtra("audioSource");
				
				// Getting the audio mix option
				audioOption = data.getIntExtra("audioOption", 1);
				// Defaults to 0 when the extra is absent.
				musicPosition = data.getIntExtra("musicPosition", 0);
			}
		}
	}

	// Method to setup the range seek bar
	private void setupBar(MediaPlayer mp) {
		// Move the video view surface back below the window.
		videoView.setZOrderOnTop(false);
		// Starting and pausing at once makes the view draw a frame instead of staying blank.
		videoView.start();
		videoView.pause();

		// Hiding the select video view.
		selectVideoTextView.setVisibility(View.GONE);
		
		// Setting the time range.
		rangeSeekBar.setScaleRangeMin(0);
		startVideoTime = 0;
		endVideoTime = mp.getDuration();
		rangeSeekBar.setScaleRangeMax(endVideoTime);
		videoView.seekTo(1);
		timeViewLeft.setText(getTimeForTrackFormat(0, true));
		timeViewRight.setText(getTimeForTrackFormat(endVideoTime, true));
		timeViewMiddle.setText(getTimeForTrackFormat(endVideoTime
				- startVideoTime, true));
		// Both thumbs start at the ends, so the full video is selected.
		rangeSeekBar.setThumbValue(0, 0);
		rangeSeekBar.setThumbValue(1, endVideoTime);

		// Setting the listener.
		rangeSeekBar.setListener(rangeSeekBarListener);
		// Set last, so prepares after this only reseek and keep the chosen range.
		isSetUpBar = true;
	}

	// Range seek bar listener
	private RangeSeekBar.RangeSeekBarListener rangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {
		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, int index, float value) {
		}

		@Override
		public void onSeek(RangeSeekBar rangeSeekBar, int index, float value) {
			// Index 0 is the start thumb, 1 the end; values are milliseconds because the scale
			// runs from 0 to the duration. Thumbs at 5000 and 20000 show "00:15" in the middle.
			if (index == 0) {
				startVideoTime = (int) value;
				rangeSeekBar.setThumbValue(0, startVideoTime);
				timeViewLeft.setText(getTimeForTrackFormat(startVideoTime, true));
				lastSeekIndex = true;
			} else {
				endVideoTime = (int) value;
				rangeSeekBar.setThumbValue(1, endVideoTime);
				timeViewRight.setText(getTimeForTrackFormat(endVideoTime, true));
				lastSeekIndex = false;
			}
			// The preview follows whichever thumb is being dragged.
			videoView.seekTo((int) value);
			timeViewMiddle.setText(getTimeForTrackFormat(endVideoTime
					- startVideoTime, true));
		}

		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBar, int index, float value) {
		}

		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, int index, float value) {
		}
	};

	// Method to format the time, so that it will display in seekbar
	public static String getTimeForTrackFormat(int timeInMills,
	                                           boolean display2DigitsInMinsSection) {
		// For 125500 ms: minutes 2, seconds 5, giving "02:05" with the flag and "2:05" without.
		// Minutes are not capped, so 3600000 gives "60:00".
		int minutes = timeInMills / (60 * 1000);
		int seconds = (timeInMills - (minutes * 60 * 1000)) / (1000);

		String result = "";
		if (display2DigitsInMinsSection && minutes < 10) {
			result += "0";
		}

		result += minutes;
		result += ":";

		if (seconds < 10) {
			result += "0" + seconds;
		} else {
			result += seconds;
		}

		return result;
	}

	// Private class to generate video listener
	private class GenerateVideoListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Null until a video of at least one second is chosen.
			if (videoSource == null) {
				Toast.makeText(getActivity(),
						"Please select a video for reverse.", Toast.LENGTH_LONG)
						.show();
			} else {
				// Mark that a video is being processed.
				Utility.isVideoProcressing = true;
				Intent intent = new Intent(getActivity(), ReverseCreator.class);
				// Times are milliseconds from the range bar; audioSource is null when no music was
				// chosen.
				intent.putExtra("videoUri", videoSource);
				intent.putExtra("orientation", orientation);
				intent.putExtra("audioUri", audioSource);
				intent.putExtra("audioOption", audioOption);
				intent.putExtra("videoSpeed", videoSpeed);
				intent.putExtra("musicPosition", musicPosition);
				intent.putExtra("startTime", startVideoTime);
				intent.putExtra("endTime", endVideoTime);
				getActivity().startService(intent);
				Toast.makeText(getActivity(),"Processing started in background, you can move out from GrandVideo.", Toast.LENGTH_LONG).show();
				((MainActivity) getActivity()).displayView(0);
			}
		}
	}

	// Speed click listener
	private class SpeedClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			displaySpeedDialog();
		}
	}

	// Audio click listener
	private class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), AudioScreen.class);
			// Current choices are passed in so AudioScreen starts from them; results return under
			// sendAudioRequest.
			intent.putExtra("audioSource", audioSource);
			intent.putExtra("audioOption", audioOption);
			intent.putExtra("musicPosition", musicPosition);
			startActivityForResult(intent, sendAudioRequest);
		}
	}

	// Video click listener
	private class VideoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Getting the video from gallery
			Intent intent = new Intent(Intent.ACTION_PICK);
			// Only video items are offered by the picker.
			intent.setType("video/*");
			startActivityForResult(
					Intent.createChooser(intent, "Select Video"),
					selectVideoRequest);
		}
	}

	// Method to display speed 
	private void displaySpeedDialog() {
		final Dialog settingsDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
		settingsDialog.setContentView(R.layout.speed_selector);
		WindowManager.LayoutParams lp = settingsDialog.getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The dialog closes only through its close button.
		settingsDialog.setCanceledOnTouchOutside(false);
		settingsDialog.show();
		
		// Close button click 
		TextView closeButton = (TextView) settingsDialog.findViewById(R.id.closespeeddialog);
		closeButton.setOnClickListener(new View.OnClickListener(){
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
		
		// Speeds: 0 very fast, 1 fast, 2 original, 3 slow, 4 very slow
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

	// Private class to handle the radio button clicks
	private class OnRadioSpeedClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Is the button now checked?
			boolean checked = ((RadioButton) view).isChecked();

			// Check which radio button was clicked
			switch (view.getId()) {
				case R.id.radio_original:
					if (checked) {
						// The choice applies at once; closing the dialog keeps it.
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
}
