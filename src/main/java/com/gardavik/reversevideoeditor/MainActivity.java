package com.gardavik.reversevideoeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Launcher. Shows the home menu and swaps the chosen screen into its container. The interstitial
 * that the other screens show is created and loaded here while the in-app flag is unset.
 */
public class MainActivity extends FragmentActivity {

	public static InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (!Preference.getPreference(this).getInAppFlag()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		if (savedInstanceState == null) {
			displayView(0);
		}
	}

	/**
	 * 0 home menu, 1 reverse, 2 trim, 3 mp3, 4 gallery.
	 */
	public void displayView(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = new ReverseVideoFragment();
			break;
		case 2:
			fragment = new TrimVideoFragment();
			break;
		case 3:
			fragment = new Mp3ConverterFragment();
			break;
		case 4:
			fragment = new Gallery();
			break;
		default:
			fragment = new HomeFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, fragment).commit();
	}
}
