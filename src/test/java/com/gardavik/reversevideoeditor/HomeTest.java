/*
 * Checks MainActivity's home menu. On start, HomeFragment fills frame_container with six buttons
 * and a banner, and the static interstitial is created. With storage granted, each of the first
 * four buttons opens its screen; without it, a permission request is made and only a granted
 * answer moves on. resetStatics clears the upgrade flag and the interstitial, since both outlive
 * any one activity.
 */
package com.gardavik.reversevideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Order matters: the first four ids line up with SCREENS index by index, while upgrade and
	 * more start activities and are only checked for visibility.
	 */
	private static final int[] BUTTONS = { R.id.reverseButton, R.id.trimButton, R.id.mp3Button,
			R.id.galleryButton, R.id.upgradeButton, R.id.moreButton };
	private static final Class<?>[] SCREENS = { ReverseVideoFragment.class, TrimVideoFragment.class,
			Mp3ConverterFragment.class, Gallery.class };

	@Before
	public void resetStatics() {
		Preference.getPreference(RuntimeEnvironment.getApplication()).setInAppFlag(false);
		MainActivity.interstitialAd = null;
	}

	private static Fragment shown(MainActivity activity) {
		// Idles first, because the fragment replacement that follows a click is posted, not
		// immediate.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void startShowsHomeMenuAndBanner() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(activity) instanceof HomeFragment);
		for (int id : BUTTONS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		// resetStatics nulled it, so a non-null value here means the start created it.
		assertTrue(MainActivity.interstitialAd != null);
		activity.findViewById(R.id.moreButton).performClick();
		// More opens a store page through a "market" URI.
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void grantedStorageOpensEachScreen() {
		// Granted on the application, so every activity built in the loop has it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (int i = 0; i < SCREENS.length; i++) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.findViewById(BUTTONS[i]).performClick();
			assertEquals(SCREENS[i], shown(activity).getClass());
		}
	}

	@Test
	public void storageIsAskedAndOnlyAGrantOpensTheScreen() {
		// A denial first and then a grant, each on a fresh activity.
		int[][] answers = { { PackageManager.PERMISSION_DENIED }, { PackageManager.PERMISSION_GRANTED } };
		for (int[] answer : answers) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.findViewById(R.id.trimButton).performClick();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			// Feeds the answer back as the system would, under the request code the activity asked
			// with.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
			Class<?> expected = answer[0] == PackageManager.PERMISSION_GRANTED ? TrimVideoFragment.class : HomeFragment.class;
			assertEquals(expected, shown(activity).getClass());
		}
	}
}
