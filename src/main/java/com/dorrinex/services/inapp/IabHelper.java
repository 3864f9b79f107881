/*
 * Wraps the Play billing service's binder interface. startSetup binds the service, and its
 * connection callback checks support before publishing the service in mService. Every other call
 * reads mService once into a local and answers "not set up" when it is null. queryInventoryAsync
 * and consumeAsync each run on a new thread and post their listener through mHandler.
 * launchPurchaseFlow holds its listener and request code until handleActivityResult matches them.
 * Purchases from both the inventory query and the purchase result go through verifyPurchase.
 */
package com.dorrinex.services.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, queries products and
 * purchases, buys and consumes. Queries and consumptions run off the UI thread, and every listener
 * is called on the UI thread. The store's signature of each purchase is checked against the app's
 * public key, and a purchase that fails the check is refused.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Sent as the API version on every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	// Billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported when the store's activity returns anything but RESULT_OK.
	 */
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Reported when the bind fails or the binder yields no service.
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Used for local failures: not set up, remote exceptions, unparsable JSON, a failed signature
	 * check.
	 */
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The application context both binds and unbinds, so the binding is not tied to the activity
	 * the helper was built with.
	 */
	private final Context mContext;
	/**
	 * Base64 of an X.509-encoded RSA public key, decoded again on every verifyPurchase.
	 */
	private final String mSignatureBase64;
	/**
	 * Posts the async listeners to the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Kept so dispose can unbind; null when the bind failed or after dispose.
	 */
	private ServiceConnection mServiceConn;
	/** Set once setup has succeeded; null before, after a failed setup and after dispose. */
	private volatile IInAppBillingService mService;
	/**
	 * Set during setup; when false, queryInventory skips both subscription steps.
	 */
	private boolean mSubscriptionsSupported;
	/**
	 * With mPurchaseListener, this is the single pending purchase; a second launchPurchaseFlow
	 * overwrites the first.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	/**
	 * The listener is called synchronously when bindService refuses, or later from
	 * onServiceConnected; if the bind is accepted but the service never connects, it is not
	 * called.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface returns null for a null binder.
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// A non-OK in-app support answer ends setup, and the store's own response code
					// is passed on in the result.
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional: any non-OK answer just turns subscription
					// queries off.
					mSubscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing."));
					return;
				}
				// Published only after the checks pass; the field is volatile so the worker
				// threads of the async calls see it.
				mService = service;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then report "not set up" instead of using a dead binder;
				// mServiceConn is kept so dispose still unbinds.
				mService = null;
			}
		};
		// The package makes the intent explicit, which bindService requires on Android 5.0 and
		// later.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		// A second dispose finds mServiceConn null and unbinds nothing; a purchase result arriving
		// after dispose is ignored, since handleActivityResult finds no listener.
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Owned purchases of both kinds and, when querySkuDetails is set, the details of the listed
	 * products of each kind.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		// A new thread per call, with no limit on concurrent queries.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus, inventory);
				mHandler.post(new Runnable() {
					public void run() {
						// On any failure the partly filled inventory is dropped and null is
						// passed.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus, Inventory inventory) {
		// Read once, so a disconnect during the query does not change the service used halfway
		// through.
		IInAppBillingService service = mService;
		if (service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.");
		try {
			// Each step runs only if all earlier ones returned OK, and the first failing code is
			// the result: in-app purchases OK and in-app details returning 6 skip both
			// subscription steps and report 6.
			int response = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
			if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
				response = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, itemSkus);
			if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported)
				response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
			if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails)
				response = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, subsSkus);
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
		}
	}

	private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType) throws RemoteException, JSONException {
		logDebug("Querying owned items, item type: " + itemType);
		// A null continuation token asks for the first page of owned items.
		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: signature i belongs to purchase data i. A purchase that
		// fails verification is left out of the inventory, and the query still returns OK.
		for (int i = 0; i < purchaseData.size(); i++) {
			Purchase purchase = new Purchase(itemType, purchaseData.get(i), signatures.get(i));
			if (verifyPurchase(purchase))
				inventory.mPurchases.add(purchase);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService service, Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
		// No products to ask about counts as success without calling the service.
		if (skus == null || skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		logDebug("Querying SKU details, item type: " + itemType);
		Bundle query = new Bundle();
		// Copied because putStringArrayList needs an ArrayList.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.mDetails.put(new JSONObject(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Consumes an owned in-app item by its purchase token. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		// Read once, as in queryInventory.
		IInAppBillingService service = mService;
		if (service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.");
		try {
			logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
			// The service consumes by purchase token, and its response code becomes the result.
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/**
	 * Asks the store for an in-app item. The store's answer comes back in act's onActivityResult,
	 * which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Runs on the caller's thread; failure listeners are called directly here, not through
		// mHandler.
		IInAppBillingService service = mService;
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// The empty string is the developer payload.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before starting the store's activity so handleActivityResult can match its
			// answer, and cleared again in the catch if starting fails.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent for " + sku + ": " + e), null);
		}
	}

	/** Returns whether the result was the answer to the pending purchase, which it then reports. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results for other request codes, or with no purchase pending, are left to the caller.
		if (listener == null || requestCode != mRequestCode)
			return false;
		// Cleared before reporting, so a repeated result with the same code is not reported twice.
		mPurchaseListener = null;
		// Non-OK resultCode gives 1; RESULT_OK with no data gives 6; otherwise the RESPONSE_CODE
		// extra, 0 when absent. RESULT_OK with RESPONSE_CODE 7 is reported as a failure with 7.
		int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		Purchase purchase;
		try {
			// A missing or non-JSON purchase data string throws and is reported as a parse
			// failure.
			purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
			return true;
		}
		if (verifyPurchase(purchase))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for sku " + purchase.getSku()), purchase);
		return true;
	}

	/** SHA1withRSA over the purchase JSON, with the app's base64 X.509 public key. */
	private boolean verifyPurchase(Purchase purchase) {
		// Any exception, such as an undecodable key or a null signature, counts as a failed check.
		// The bytes checked are the original JSON string exactly as received.
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
			if (signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT)))
				return true;
		} catch (Exception e) {
			logDebug("Signature check error: " + e);
		}
		Log.w(TAG, "Purchase signature verification failed, purchase refused: " + purchase);
		return false;
	}
}
