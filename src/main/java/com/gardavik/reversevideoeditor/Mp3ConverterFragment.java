/*
 * Lets the user pick a video, preview it, mark a start and end time on a two-thumb range bar, and
 * start the MP3Creator service with that path and time span. Tapping the select button or text
 * opens a video picker. onActivityResult resolves the file path, clears isSetUpBar and loads the
 * VideoView. The first onPrepared then runs setupBar, which spans the bar from 0 to the video
 * duration. After that, onSeek keeps startVideoTime, endVideoTime and the three labels in step,
 * and the convert button hands those fields to the service. Banner and interstitial ads appear
 * only while the in-app flag is false.
 */
package com.gardavik.reversevideoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardavik.reversevideoeditor.generatorservices.MP3Creator;
import com.gardavik.reversevideoeditor.inapputil.Utility;

public class Mp3ConverterFragment extends Fragment {

	protected static final String TAG = "mp3Fragment";


	/**
	 * Request code passed to the picker and matched in onActivityResult; results with any other
	 * code are ignored there.
	 */
	private final int pickVideoRequest = 12111;

	private Button convertMp3Button;
	private Button selectVideoButton;
	private RangeSeekBar rangeSeekBar;
	private TextView timeViewLeft;
	private TextView timeViewRight;
	private TextView timeViewMiddle;
	private String videoPath;
	private VideoView videoView;
	private TextView selectVideoTextView;
	private Preference preference;
	/**
	 * Millisecond cap chosen by purchase state: 30000 (30 s) without the in-app flag, 3600000 (60
	 * min) with it.
	 */
	private int maxAllowedTime = 30000;
	private AdView mAdView;
	/**
	 * Trim start and end in milliseconds; setupBar and onSeek write them, and they are sent to
	 * MP3Creator as extras.
	 */
	private int startVideoTime;
	private int endVideoTime;
	/**
	 * False until setupBar has run for the current video; onActivityResult resets it so that a
	 * newly picked video rebuilds the bar.
	 */
	private boolean isSetUpBar = false;
	/**
	 * True when the start thumb (index 0) moved last, false for the end thumb; onPrepared uses it
	 * to seek back after the player is prepared again.
	 */
	private boolean lastSeekIndex = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preference = Preference.getPreference(getActivity());
		View rootView = inflater.inflate(
				R.layout.mp3_converter_fragment, container, false);

		videoView = (VideoView) rootView.findViewById(R.id.mp3VideoView);

		rangeSeekBar = (RangeSeekBar) rootView.findViewById(R.id.mp3_seek_bar);
		rangeSeekBar.setRange(new ColorDrawable(Color.GREEN));
		rangeSeekBar.setTrack(new ColorDrawable(Color.parseColor("#303030")));
		
		timeViewLeft = (TextView) rootView.findViewById(R.id.left_pointer);

		timeViewRight = (TextView) rootView.findViewById(R.id.right_pointer);

		timeViewMiddle = (TextView) rootView.findViewById(R.id.middle_pointer);
		selectVideoTextView = (TextView) rootView
				.findViewById(R.id.selectvieotextview);
		selectVideoTextView.setOnClickListener(new VideoClickListener());
		selectVideoButton = (Button) rootView
				.findViewById(R.id.selectVideoBtn);
		selectVideoButton.setOnClickListener(new VideoClickListener());

		convertMp3Button =(Button) rootView
				.findViewById(R.id.convertMusicBtn);
		convertMp3Button.setOnClickListener(new GenerateMp3Listener());


		// Without the in-app flag, the banner is loaded and the shared interstitial is shown if it
		// has already loaded.
		if (!preference.getInAppFlag()) {
			maxAllowedTime = 30000;

			mAdView = (AdView) rootView.findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			if (MainActivity.interstitialAd != null
					&& MainActivity.interstitialAd.isLoaded()) {
				MainActivity.interstitialAd.show();
			}

		} else {
			
			maxAllowedTime = 3600000;
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This only switches to the paid state. mAdView can be null because onCreateView assigns
		// it only when the flag was off.
		if (preference.getInAppFlag()) {
			maxAllowedTime = 3600000;
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}

		}

	}


	MediaPlayer.OnPreparedListener MyVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			// The first prepare of a video builds the bar; any later prepare of the same video
			// returns to the position of the thumb that moved last.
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
	MediaPlayer.OnErrorListener myVideoViewErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			Toast.makeText(getActivity(),
					"Error!, Please check the selected video",
					Toast.LENGTH_SHORT).show();
			// Clearing videoPath makes the convert button refuse until another video is picked.
			videoPath = null;
			videoView.setZOrderOnTop(false);
			// Returning true marks the error as handled, so VideoView shows no error dialog of its
			// own.
			return true;
		}
	};

	private void setSelectedVideo() {
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.setOnPreparedListener(MyVideoViewPreparedListener);
		videoView.setOnErrorListener(myVideoViewErrorListener);
		videoView.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == pickVideoRequest && resultCode == Activity.RESULT_OK
				&& data != null) {

			Uri selectedVideoLocation = data.getData();
			videoPath = Utility.getRealPathFromURI(getActivity(),
					selectedVideoLocation);
			isSetUpBar = false;
			// Path resolution can fail, in which case the toast appears and the method returns
			// before the VideoView is touched, leaving videoPath null.
			if (videoPath == null) {
				Toast.makeText(getActivity(),
						"Error!, Please check the selected video",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The view is kept on top only while loading; setupBar and onError set it back to
			// false.
			videoView.setZOrderOnTop(true);
			setSelectedVideo();
		}
	}

	/**
	 * Splits milliseconds into whole minutes and seconds and drops the remainder. For example,
	 * 75500 gives "01:15" with the flag and "1:15" without, and 605000 gives "10:05". Minutes
	 * never roll over into hours, so 3600000 gives "60:00".
	 */
	public static String formatTimeString(int timeInMills,
			boolean display2DigitsInMinsSection) {
		String timeString = "";

		int minutesSection = timeInMills / (60 * 1000);
		int secondsSection = (timeInMills - (minutesSection * 60 * 1000))
				/ (1000);

		if (display2DigitsInMinsSection && minutesSection < 10) {
			timeString += "0";
		}

		timeString += minutesSection + ":";
		if (secondsSection < 10) {
			timeString += ("0" + secondsSection);
		} else {
			timeString += secondsSection;
		}
		return timeString;
	}
	private void setupBar(MediaPlayer mp) {

		videoView.setZOrderOnTop(false);
		// Calling start, then pause, then seekTo(1) leaves the player paused at the very start of
		// the video.
		videoView.start();
		videoView.pause();
		selectVideoTextView.setVisibility(View.GONE);
	
		rangeSeekBar
				.setScaleRangeMin(0);
		
		startVideoTime = 0;
		// The range first covers the whole video, from 0 to the duration reported by the prepared
		// player.
		endVideoTime = mp.getDuration();

		rangeSeekBar.setScaleRangeMax(endVideoTime);

		videoView.seekTo(1);
		
		timeViewLeft.setText(formatTimeString(0, true));

		timeViewRight.setText(formatTimeString(endVideoTime, true));

		timeViewMiddle
				.setText(formatTimeString(endVideoTime - startVideoTime, true));
		
		
		
		

		rangeSeekBar.setThumbValue(0, 0);
		rangeSeekBar.setThumbValue(1, endVideoTime);
		// The listener is attached only after both thumbs are placed.
		rangeSeekBar.setListener(rangeSeekBarListener);
		isSetUpBar = true;
	}
	
	private RangeSeekBar.RangeSeekBarListener rangeSeekBarListener = new RangeSeekBar.RangeSeekBarListener() {

		@Override
		public void onCreate(RangeSeekBar rangeSeekBatr, int index, float value) {

		}

		/*
		 * this is invoked on seek bar seek start.
		 */
		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBatr, int index,
				float value) {

		}

		/*
		 * this is invoked on seek bar seek stop.
		 */
		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBatr, int index,
				float value) {

		}

		/*
		 * this is invoked continuously while the user moves a thumb.
		 */
		@Override
		public void onSeek(RangeSeekBar rangeSeekBatr, int index, float value) {

			// Index 0 is the start thumb and any other index is the end thumb; the float value is
			// truncated to whole milliseconds and written back to the bar.
			if (index == 0) {
				startVideoTime = ((int) value);
				rangeSeekBatr.setThumbValue(0, startVideoTime);
				timeViewLeft.setText(formatTimeString(startVideoTime, true));

				lastSeekIndex = true;

			} else {

				endVideoTime = ((int) value);
				rangeSeekBatr.setThumbValue(1, endVideoTime);
				timeViewRight.setText(formatTimeString(endVideoTime, true));

				lastSeekIndex = false;
			}
			// The preview follows whichever thumb is being dragged.
			videoView.seekTo((int) value);
			
			// The middle label shows the selection length; for example, start 5000 and end 20000
			// gives "00:15".
			timeViewMiddle
					.setText(formatTimeString(endVideoTime - startVideoTime,
							true));
		}
	};
	private class VideoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Intent pickMedia = new Intent(Intent.ACTION_PICK);
			pickMedia.setType("video/*");
			startActivityForResult(Intent.createChooser(pickMedia, "Select Video"), pickVideoRequest);
			
		}
	}
	private class GenerateMp3Listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Without a resolved path, the user gets only a toast.
			if (videoPath == null) {
				Toast.makeText(getActivity(), "Please select a video for Mp3 conversion.", Toast.LENGTH_LONG).show();
			}else{
				// Sets the shared processing flag, starts MP3Creator with the source path and the
				// times in milliseconds, then switches MainActivity to view 0.
				Utility.isVideoProcressing=true;
					Intent intent = new Intent(getActivity(), MP3Creator.class);
					intent.putExtra("videoSource", videoPath);
					intent.putExtra("startTime", startVideoTime);
					intent.putExtra("endTime", endVideoTime);
					getActivity().startService(intent);
					Toast.makeText(getActivity(), "Processing started in background, you can move out from GrandVideo.", Toast.LENGTH_LONG).show();
					((MainActivity)getActivity()).displayView(0);
				
			}
			
		}
		
	}
	}
