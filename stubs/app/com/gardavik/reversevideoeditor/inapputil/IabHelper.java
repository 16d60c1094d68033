/*
 * Stand-in for the in-app billing helper (no billing service here). It answers unpaid: setup
 * succeeds, the inventory owns only what a test recorded with recordOwnedItem, and every purchase
 * flow ends in a failure result.
 */
package com.gardavik.reversevideoeditor.inapputil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Set<String> ownedItems = new HashSet<String>();

	/** For tests only: the next inventory query owns this item (null clears all). */
	public static void recordOwnedItem(String sku) {
		if (sku == null) {
			ownedItems.clear();
		} else {
			ownedItems.add(sku);
		}
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
				new Inventory(new HashSet<String>(ownedItems)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(3, "Billing service unavailable."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
