/*
 * Unlike Play billing's IabHelper, setup and inventory queries answer synchronously on the
 * caller's thread, and the purchase flow starts a plain activity instead of a buy intent.
 * handleActivityResult also ignores the constructor's public key and accepts any signature without
 * verifying it.
 */
package com.velverel.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the Google Play billing helper: the billing service is not rebuilt here.
 * It answers unpaid. The purchase flow starts an activity for result; only whoever plays the store
 * (a test) delivers a paid purchase, as a RESULT_OK result holding RESPONSE_CODE 0,
 * INAPP_PURCHASE_DATA (the purchase JSON with its productId) and INAPP_DATA_SIGNATURE.
 */
public class IabHelper {
	private static final String ACTION_PURCHASE = "com.velverel.plugin.util.PURCHASE";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String EXTRA_SKU = "sku";
	private static final String EXTRA_DATA = "extraData";
	private static final int RESULT_ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// what the store holds as bought and not consumed, for every helper of this device
	private static final Inventory bought = new Inventory();

	private int purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0), bought);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(
				new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_DATA, extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != purchaseRequestCode)
			return false;
		Purchase purchase = null;
		if(resultCode == Activity.RESULT_OK && data != null && data.getIntExtra(RESPONSE_CODE, RESULT_ERROR) == 0
				&& data.getStringExtra(INAPP_DATA_SIGNATURE) != null) {
			try {
				purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				bought.purchases.put(purchase.sku, purchase);
			} catch(Exception e) {
				purchase = null;
			}
		}
		purchaseListener.onIabPurchaseFinished(new IabResult(purchase != null ? 0 : RESULT_ERROR), purchase);
		return true;
	}

	/**
	 * Removes the purchase synchronously, whereas the library consumes it through the billing
	 * service on a background thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		bought.purchases.remove(purchase.sku);
		listener.onConsumeFinished(purchase, new IabResult(0));
	}
}
