package com.dorrinex.services.inapp;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Creates the billing helper and reports setup to Unity as InitializeCallback.
 */
public class InitFunction {

	// Debug tag, for logging

	private static final String TAG = "Init";

	static public void call(String publicKey, boolean enable_debug)
	{
		Log.d(TAG, "v3.0");
		// A repeat init disposes the old helper first so only one stays bound.
		if (ExtensionContext.mHelper != null) ExtensionContext.mHelper.dispose();
		ExtensionContext.mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);
		
		// enable debug logging (for a production application, you should set this to false).
		ExtensionContext.mHelper.enableDebugLogging(enable_debug);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		ExtensionContext.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {				
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					// Both outcomes are sent from the UI thread.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "InitializeCallback", "INITIALIZATION_ERROR");						
						}
					});
					return;
				}
				else
				{
					Log.d(TAG, "Setup successful.");
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage("DorrinexLibrary_InAppPurchase", "InitializeCallback", "INITIALIZATION_SUCCESSFUL");
						}
					});
				}
			}
		});
	}
	
}
