/*
 * Holds the entry points Unity calls, which forward to the in-app functions. Every method except
 * initialize posts its work to the UI thread through runOnUiThread, so it returns before the work
 * runs, and results arrive later as UnitySendMessage callbacks.
 */
package com.dorrinex.services.inapp;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class UnityBindings {

	/**
	 * Runs on the calling thread and must come first, because ConsumeFunction and
	 * GetProductsInfoFunction need the helper it creates.
	 */
	public void initialize(String google_play_public_key_param, boolean is_debug_mode_param) {
		InitFunction.call(google_play_public_key_param, is_debug_mode_param);
	}
	
	public void getProductsInformations(final String[] skuNames,final String[] skuSubsNames) {
        
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GetProductsInfoFunction.call(skuNames, skuSubsNames);				
			}
		});
    }
	
	public void purchase(final String productId) {
        
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MakePurchaseFunction.call(productId);				
			}
		});
    }
	
	public void consume(final String receipt, final String signature) {
        
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// A JSONException from building the Purchase is only printed, and Unity gets
					// no consume reply.
					ConsumeFunction.call(receipt, signature);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});
    }
}
