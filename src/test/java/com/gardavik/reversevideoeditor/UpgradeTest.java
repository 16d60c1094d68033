/*
 * Covers the upgrade purchase flow. The home Upgrade button starts PurchaseScreen, whose dialogs
 * are clicked through by view id. The outcome is read from the cached Preference's in-app flag and
 * from the home screen's ad and upgrade views. IabHelper.recordOwnedItem sets what the store
 * reports as owned; null in resetStatics means nothing owned.
 */
package com.gardavik.reversevideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardavik.reversevideoeditor.inapputil.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * The cached Preference is shared with the activities, so flags they set are seen through this
	 * field.
	 */
	private Preference preference;

	@Before
	public void resetStatics() {
		preference = Preference.getPreference(RuntimeEnvironment.getApplication());
		preference.setInAppFlag(false);
		IabHelper.recordOwnedItem(null);
		MainActivity.interstitialAd = null;
	}

	/** Taps Upgrade on the home menu and opens the PurchaseScreen it starts. */
	private PurchaseScreen openPurchaseScreen(MainActivity home) {
		home.findViewById(R.id.upgradeButton).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(PurchaseScreen.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PurchaseScreen.class, started).setup().get();
	}

	/**
	 * Clicks a view in the latest dialog, runs the posted work, and returns whichever dialog is
	 * latest afterwards, which may be a new one the click opened.
	 */
	private static Dialog tap(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void unpaidPurchaseFailsAndCancelCloses() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		PurchaseScreen screen = openPurchaseScreen(home);
		// With nothing owned, tapping oktextView ends in an error dialog whose message sits in the
		// view with id radioGroup.
		Dialog error = tap(R.id.oktextView);
		assertEquals("Error purchasing: ", ((TextView) error.findViewById(R.id.radioGroup)).getText().toString());
		// Dismissing the error finishes the screen and leaves the flag unset.
		tap(R.id.okTextView);
		assertTrue(screen.isFinishing());
		assertFalse(preference.getInAppFlag());

		// A second screen checks the cancel path on its own.
		screen = openPurchaseScreen(home);
		tap(R.id.canceltextView);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void ownedItemIsRestoredAndHidesAdsAndUpgrade() {
		// With the upgrade owned, opening the screen restores it without any tap.
		IabHelper.recordOwnedItem(PurchaseScreen.SKU_UPGRADE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		openPurchaseScreen(home);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
		assertEquals("Your purchase has been restored.", message.getText().toString());
		assertTrue(preference.getInAppFlag());

		// Pause and resume make the home screen show again with the flag set, which hides the
		// upgrade button and the banner.
		controller.pause().resume();
		assertEquals(View.GONE, home.findViewById(R.id.upgradeButton).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Screens 1 to 4 are opened in turn; each must keep the banner hidden.
		for (int screen = 1; screen <= 4; screen++) {
			home.displayView(screen);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
		}
		MainActivity.interstitialAd = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		// With the flag set, a fresh MainActivity does not create the interstitial.
		assertNull(MainActivity.interstitialAd);
	}
}
