/*
 * Home screen with buttons for the reverse, trim, mp3 and gallery features, an upgrade button that
 * opens the purchase screen, and a more button that opens a store listing. Each feature button
 * stores its code, 1 to 4, in index, then asks for the external storage write permission. Once
 * that permission is granted, either at once or in onRequestPermissionsResult,
 * MainActivity.displayView(index) switches to the feature. Ads load only while the purchase flag
 * is unset, and onResume hides the ad and the upgrade button once the flag is set.
 */
package com.gardavik.reversevideoeditor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HomeFragment extends Fragment {

	private Button reverseVideoButton;
	private Button trimVideo;
	private Button mp3Button;
	private Button galleryButton;
	private Button upgradeButton;
	private Button moreButton;
	/**
	 * The feature code is kept in a field rather than passed along, so the permission callback
	 * knows which screen was asked for.
	 */
	private int index;
	private AdView mAdView;
	private Preference preference;

	public HomeFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		preference = Preference.getPreference(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_home, container,
				false);

		reverseVideoButton = (Button) rootView.findViewById(R.id.reverseButton);
		reverseVideoButton.setOnClickListener(new ReverseVideoButtonListener());
		trimVideo = (Button) rootView.findViewById(R.id.trimButton);
		trimVideo.setOnClickListener(new TrimVideoButtonListener());
		mp3Button = (Button) rootView.findViewById(R.id.mp3Button);
		mp3Button.setOnClickListener(new Mp3ButtonListener());
		galleryButton = (Button) rootView.findViewById(R.id.galleryButton);
		galleryButton.setOnClickListener(new GalleryButtonListener());
		upgradeButton =  (Button) rootView.findViewById(R.id.upgradeButton);
		moreButton = (Button) rootView.findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.photovideomaker"));
				startActivity(intent);
			}
		});
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PurchaseScreen.class));
				
			}
		});
		if (!preference.getInAppFlag()) {
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		return rootView;
	}

	public void onResume() {
		super.onResume();
		if (preference.getInAppFlag()) {
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
			upgradeButton.setVisibility(View.GONE);
		}

	}

	private class ReverseVideoButtonListener implements View.OnClickListener {
		public void onClick(View v) {

			HomeFragment.this.index = 1;

			askForPermission(HomeFragment.this.index);
		}
	}

	private class TrimVideoButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			HomeFragment.this.index = 2;
			askForPermission(HomeFragment.this.index);
		}
	}

	private class Mp3ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			HomeFragment.this.index = 3;
			askForPermission(HomeFragment.this.index);
		}
	}

	private class GalleryButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			HomeFragment.this.index = 4;
			askForPermission(HomeFragment.this.index);
		}
	}

	private void askForPermission(int index) {
		// This request code must match the case label in onRequestPermissionsResult.
		int MY_SELECT_PERMISSION_REQUEST_CODE = 11;
		if (ContextCompat.checkSelfPermission(getActivity(),
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					MY_SELECT_PERMISSION_REQUEST_CODE);
		} else {
			((MainActivity) getActivity()).displayView(index);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 11: {
			// A denial, or a cancelled request that gives an empty result array, leaves the user
			// on this screen with no message.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				((MainActivity) getActivity()).displayView(index);
			} 
			return;
		}
		}
	}
}
