package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for Google Play's billing service, which is not rebuilt. It answers unpaid: it
 * lists the products it is given (their details JSON), owns no purchase, answers each buy as not
 * paid (response 1, user canceled) and consumes only what it owns. Only a test's own call gives
 * it an owned purchase (own) or has it sell the next buy (sellNext); the store screen of a sale is
 * an intent that carries the store's answer.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {

	private final Context context;
	private final List<JSONObject> products = new ArrayList<JSONObject>();
	/** Owned purchases, each {type, productId, purchase JSON, signature, token}. */
	private final List<String[]> owned = new ArrayList<String[]>();
	private String[] sale;

	public PlayStoreStandIn(Context context, String... productDetails) throws JSONException {
		this.context = context;
		for (String details : productDetails)
			products.add(new JSONObject(details));
	}

	public synchronized void own(String type, String purchaseJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		owned.add(new String[] { type, purchase.getString("productId"), purchaseJson, signature, purchase.getString("purchaseToken") });
	}

	public synchronized void sellNext(String purchaseJson, String signature) {
		sale = new String[] { purchaseJson, signature };
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (JSONObject product : products)
			if (skus.contains(product.optString("productId")) && type.equals(product.optString("type", "inapp")))
				details.add(product.toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (sale == null) {
			answer.putInt("RESPONSE_CODE", 1);
			return answer;
		}
		Intent storeScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", sale[0])
				.putExtra("INAPP_DATA_SIGNATURE", sale[1]);
		try {
			// The sale is owned as soon as the buy intent is asked for, unlike Play, where it is
			// owned only once paid.
			own(type, sale[0], sale[1]);
		} catch (JSONException e) {
			answer.putInt("RESPONSE_CODE", 6);
			return answer;
		}
		sale = null;
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, storeScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned) {
			if (purchase[0].equals(type)) {
				skus.add(purchase[1]);
				data.add(purchase[2]);
				signatures.add(purchase[3]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = owned.iterator(); it.hasNext();) {
			String[] purchase = it.next();
			if (purchase[0].equals("inapp") && purchase[4].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}
}
