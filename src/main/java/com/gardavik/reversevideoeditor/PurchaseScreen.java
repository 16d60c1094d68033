/*
 * Runs the in-app upgrade for a single SKU. onCreate starts IabHelper setup asynchronously, and on
 * success the inventory is queried. If the item is owned, the in-app flag is set and the user is
 * told; if not, an offer dialog opens whose OK button launches the purchase flow. The purchase
 * result comes back through onActivityResult into mHelper and then mPurchaseFinishedListener,
 * which sets the flag and thanks the user. Most dialogs finish the activity when dismissed, and
 * onDestroy nulls mHelper so that late callbacks stop.
 */
package com.gardavik.reversevideoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardavik.reversevideoeditor.inapputil.IabHelper;
import com.gardavik.reversevideoeditor.inapputil.IabResult;
import com.gardavik.reversevideoeditor.inapputil.Inventory;
import com.gardavik.reversevideoeditor.inapputil.Purchase;

public class PurchaseScreen extends Activity {

	static final String TAG = "grandvideo";
	/**
	 * Product ID used both for the inventory check and for the purchase flow.
	 */
	static final String SKU_UPGRADE = "uniquevideoappz01";
	/**
	 * Request code for the purchase flow; its result returns through onActivityResult to mHelper.
	 */
	static final int RC_REQUEST = 2202;
	IabHelper mHelper;
	boolean mIsAlreadyPurchased = false;
	Preference preference;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// mHelper is null after onDestroy, so late callbacks return without touching the
			// disposed helper or opening dialogs.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
			} else {
				mIsAlreadyPurchased = inventory.hasPurchase(SKU_UPGRADE);
				// For an owned item, a user whose flag is already set is told they own it and
				// anyone else is told it was restored; the flag is set in both cases.
				if (mIsAlreadyPurchased) {
					if (preference.getInAppFlag()) {
						complain("you already own this item.");
					} else {
						complain("Your purchase has been restored.");
					}
					preference.setInAppFlag(true);
				} else {
					// Item not owned: the upgrade offer dialog opens.
					upgradeAlert();
				}
			}
		}
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null)
				return;
			if (result.isFailure()) {
				// 7: item already owned
				if (result.getResponse() == 7) {
					// If the flag is already set the user is told; otherwise no dialog appears and
					// the screen stays open.
					if (preference.getInAppFlag()) {
						complain("you already own this item.");
					}
					
				} else {
					complain("Error purchasing: ");
				}

				return;
			}

			// Only a purchase of the matching SKU sets the flag and shows the thank-you dialog.
			if (purchase.getSku().equals(SKU_UPGRADE)) {
				preference.setInAppFlag(true);
				purchaseAlert();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_screen);
		preference = Preference.getPreference(this);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				// On setup failure the message dialog is shown, and its OK button closes the
				// screen.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				} else {
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;

					// IAB is fully set up. Now, let's get an inventory of stuff
					// we own.

					mHelper.queryInventoryAsync(mGotInventoryListener);

				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that the helper does not handle fall through to the default handling.
		if (mHelper == null)
			return;
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Developer payload check; accepts every purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			// Disposes of the helper and then nulls it, so that every callback's null check sees
			// the screen is gone.
			mHelper.dispose();
			mHelper = null;
		}

	}

	/**
	 * All errors and notices go through alert, whose OK button also finishes the activity.
	 */
	void complain(String message) {
		alert(message);
	}

	void alert(String message) {
		final Dialog settingsDialog = new Dialog(
				PurchaseScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
		settingsDialog.setContentView(R.layout.ok_dialog);
		
		// The window's layout attributes are edited in place to full width and content height;
		// touches outside the dialog are ignored, so only the button closes it.
		android.view.WindowManager.LayoutParams lp = settingsDialog.getWindow()
				.getAttributes();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		settingsDialog.setCanceledOnTouchOutside(false);
		// The message goes into the view with id radioGroup in the ok_dialog layout.
		TextView textView = (TextView) settingsDialog
				.findViewById(R.id.radioGroup);
		textView.setText(message);
		TextView okTextView = (TextView) settingsDialog
				.findViewById(R.id.okTextView) ;
		okTextView.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				settingsDialog.cancel();
				finish();
				
			}
		});

		settingsDialog.show();

	}

	public void upgradeAlert() {

		final Dialog settingsDialog = new Dialog(
				PurchaseScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
		settingsDialog
				.setContentView(R.layout.inappdialog);
		
		
		android.view.WindowManager.LayoutParams lp = settingsDialog.getWindow()
				.getAttributes();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		settingsDialog.setCanceledOnTouchOutside(false);

		TextView okTextView = (TextView) settingsDialog
				.findViewById(R.id.oktextView) ;
		okTextView.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// The purchase flow is launched before the dialog closes, and the activity is not
				// finished here, so it stays alive to receive the RC_REQUEST result.
				mHelper.launchPurchaseFlow(PurchaseScreen.this,
						SKU_UPGRADE, RC_REQUEST, mPurchaseFinishedListener,
						null);
				settingsDialog.cancel();
			}
		});
		TextView cancelTextView = (TextView) settingsDialog
				.findViewById(R.id.canceltextView) ;
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			

			@Override
			public void onClick(View v) {
				// Declining closes both the dialog and the screen.
				settingsDialog.cancel();
				finish();
				
			}
		});

		
		
		settingsDialog.show();

	}
	public void purchaseAlert() {

		final Dialog settingsDialog = new Dialog(
				PurchaseScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
		settingsDialog.setContentView(R.layout.ok_dialog);
		
		android.view.WindowManager.LayoutParams lp = settingsDialog.getWindow()
				.getAttributes();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		settingsDialog.setCanceledOnTouchOutside(false);
		TextView textView = (TextView) settingsDialog
				.findViewById(R.id.radioGroup);
		// Shown after a successful purchase; its OK button finishes the activity.
		textView.setText("Item successfully purchased.\n Thank you for upgrading the App");
		TextView okTextView = (TextView) settingsDialog
				.findViewById(R.id.okTextView) ;
		okTextView.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				settingsDialog.cancel();
				finish();
				
			}
		});

		settingsDialog.show();

	}

}
