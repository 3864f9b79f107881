/*
 * Consumes a Google Play purchase through the shared IabHelper and reports the outcome to the
 * DorrinexLibrary_InAppPurchase Unity object. call builds a Purchase from the receipt and
 * signature and starts an asynchronous consume. mConsumeFinishedListener later sends
 * ConsumeSucceeded or ConsumeFailed.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeFunction {
	private static String TAG = "RemovePurchase";

	public static void call(String receipt, String signature) throws JSONException
	{
		Log.d(TAG, "starting confirming purchases");
		IabHelper iabHelper = ExtensionContext.mHelper;
		// If InitFunction has not set ExtensionContext.mHelper, only a log line is written and
		// Unity gets no reply.
		if(iabHelper == null)
		{
			Log.e(TAG, "iabHelper is not init");
		}else{
			// Built with the fixed type string inapp plus the given receipt and signature; a
			// JSONException from this constructor propagates to the caller.
			Purchase p = new Purchase("inapp",receipt, signature);
			iabHelper.consumeAsync(p, mConsumeFinishedListener);
		}
	}

	
	// Callback for when a consumption is finished
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			JSONObject resultObject = new JSONObject();
			try {
				resultObject.put("receiptType","GooglePlay");		
				resultObject.put("productId",purchase.getSku());

			} catch (JSONException e) {
				e.printStackTrace();
			}	
			// Both outcomes send purchase.getOrderId() as the message payload.
			if (result.isSuccess()) {
				Log.d(TAG, "Successfully consume " + purchase);


				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ConsumeSucceeded",purchase.getOrderId());
			}
			else {
				Log.e(TAG, "Error while consuming: " + result);
				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ConsumeFailed",purchase.getOrderId());
			}
			Log.d(TAG, "End consumption flow.");
		}

	};

}
