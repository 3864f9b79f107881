/*
 * Queries Google Play for product and subscription details through the shared IabHelper and relays
 * the result to the DorrinexLibrary_InAppPurchase Unity object. call wraps the two SKU arrays as
 * lists and starts an asynchronous inventory query. mGotInventoryListener then sends either
 * ProductsLoadFailed or ProductsLoadSucceeded, followed by one PurchaseSucceeded message for each
 * purchase already held in the inventory.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductsInfoFunction {
	private static String TAG = "ProductInfo";

	public static void call(String[] sku_array, String[] sku_subs_array)
	{
		List<String> skus_name = Arrays.asList(sku_array);
		List<String> skus_subs_name = Arrays.asList(sku_subs_array);

		IabHelper iabHelper = ExtensionContext.mHelper;
		// Unlike ConsumeFunction, a missing helper here is reported to Unity as
		// ProductsLoadFailed.
		if(iabHelper == null)
		{
			Log.e(TAG, "iabHelper is not init");		
			UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed","Helper not initialized");

		}else{			

			iabHelper.queryInventoryAsync(true,skus_name, skus_subs_name, mGotInventoryListener);
		}
	}

	static final IabHelper.QueryInventoryFinishedListener mGotInventoryListener
	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed", result.toString());
			}else{
				Log.d(TAG, "Query inventory was successful.");
				if (inventory != null){
					String data = inventory.getDetails();
					Log.d(TAG, data);
					UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadSucceeded", data);

					// Held purchases are replayed after the product details; e.g. with two held
					// purchases Unity receives ProductsLoadSucceeded and then two
					// PurchaseSucceeded messages.
					List<Purchase> pendings = inventory.getAllPurchases();
					int size = pendings.size();
					if(size >0)
					{
						for (int i = 0; i < size; i++) {	
							JSONObject resultObject = new JSONObject();
							// If any put throws, the partly filled object is still sent below.
							try {
								resultObject.put("receiptType","GooglePlay");
								resultObject.put("transactionId", pendings.get(i).getOrderId());
								resultObject.put("receipt", pendings.get(i).getOriginalJson());			
								resultObject.put("productId",pendings.get(i).getSku());
								resultObject.put("purchaseToken", pendings.get(i).getToken());

								resultObject.put("signature", pendings.get(i).getSignature());

							} catch (JSONException e) {
								e.printStackTrace();
							}

							UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "PurchaseSucceeded",resultObject.toString());
						}			
					}
				}else{
					// A successful result with a null inventory is still reported as a failure.
					UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "ProductsLoadFailed","No data in response");
				}
			}

		}
	};

}
