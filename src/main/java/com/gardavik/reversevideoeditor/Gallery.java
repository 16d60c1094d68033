/*
 * Hosts two tabs, Video and Audio, in a child FragmentTabHost, and each tab shows its own gallery
 * fragment. When the purchase flag from Preference is not set, a banner ad is shown and loaded,
 * and the interstitial held by MainActivity is shown if it has finished loading. onResume hides
 * the banner once the flag is set, which covers a purchase made while this screen was away.
 */
package com.gardavik.reversevideoeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Gallery extends Fragment {

	private FragmentTabHost mTabHost;
	private Preference preference;
	private AdView mAdView;
	public Gallery() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery_tab, container, false);
		preference = Preference.getPreference(getActivity());
		mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		mTabHost.setup(this.getActivity(), getChildFragmentManager(),
				android.R.id.tabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("video").setIndicator("Video", null),
				VideoGallery.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("audio").setIndicator("Audio", null),
				AudioGallery.class, null);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabname) {
			}
		});
		if(!preference.getInAppFlag()){
		 mAdView = (AdView) rootView.findViewById(R.id.adView);
		 mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		if(MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
			MainActivity.interstitialAd.show();
		}
		}
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// mAdView stays null when the flag was already set at creation, because the banner is
		// looked up only in that branch.
		if(preference.getInAppFlag()) {
			if(mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
		}
	}

}
