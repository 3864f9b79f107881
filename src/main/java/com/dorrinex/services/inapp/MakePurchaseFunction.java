/*
 * Starts a purchase through the shared IabHelper in ExtensionContext.mHelper and turns the
 * helper's answer into a message to the Unity object DorrinexLibrary_InAppPurchase. A failure
 * sends PurchaseFailed with the result's text, and a success sends PurchaseSucceeded with a JSON
 * receipt.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys an in-app product from UnityPlayer.currentActivity, reporting PurchaseSucceeded or
 * PurchaseFailed to Unity.
 */
public class MakePurchaseFunction {
	private static String TAG = "MakePurchase";
	/** Request code of the store's answer in the activity's onActivityResult. */
	static final int RC_REQUEST = 10001;

	public static void call(String productId)
	{
		IabHelper iabHelper = ExtensionContext.mHelper;
		if(iabHelper == null)
		{
			// With no helper, only this log line is written; Unity receives no message.
			Log.e(TAG, "iabHelper is not init");
		}else{
			iabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, RC_REQUEST, mPurchaseFinishedListener);
		}
	}

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Signature failures arrive here too, as failures with a non-null purchase.
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseFailed", result.toString());
				return;
			}
			try {
				// receipt is the exact JSON the signature was computed over, sent with that
				// signature.
				JSONObject resultObject = new JSONObject()
						.put("receiptType", "GooglePlay")
						.put("transactionId", purchase.getOrderId())
						.put("receipt", purchase.getOriginalJson())
						.put("productId", purchase.getSku())
						.put("purchaseToken", purchase.getToken())
						.put("signature", purchase.getSignature());
				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseSucceeded", resultObject.toString());
			} catch (JSONException e) {
				// A JSON error is only logged, so Unity gets neither message.
				Log.e(TAG, e.toString());
			}
		}
	};
}
