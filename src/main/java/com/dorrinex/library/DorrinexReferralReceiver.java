package com.dorrinex.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives the Play install referrer broadcast and stores the decoded referrer in the
 * "sourcetracking" preferences.
 */
public class DorrinexReferralReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Called on receiving a broadcast intent. Retrieves the referrer;
		// saves it in preferences for later retrieval by the library.

		// Touches the extras so that unparcelling errors surface here
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Any exception here, not only a security one, drops the broadcast before anything
				// is stored.
				extras.containsKey(null);
			}
		} catch (Exception e) {
			Log.e("Dorrinex", "Referral - Security error");
			return;
		}

		String action = intent.getAction();
		if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
			Log.e("Dorrinex", "Referral - Bad action");
			return;
		}

		String referrer = intent.getStringExtra("referrer");
		// A missing referrer is stored as an empty string, replacing any earlier value.
		if (referrer == null || referrer.length() == 0) {
			referrer = "";
		}

		String decodedReferrer;
		try {
			// Percent-escapes are decoded and '+' becomes a space, so "utm_source%3Dads" is stored
			// as "utm_source=ads". A broken escape, as in "50%_off", is stored as "malformed".
			decodedReferrer = URLDecoder.decode(referrer,"UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Log.w("Dorrinex", "Referral - Unable to decode referrer");
			decodedReferrer = "malformed";
		}      

		// Stores referrer for later retrieval
		SharedPreferences.Editor settingsEdit = context.getSharedPreferences("sourcetracking", Context.MODE_PRIVATE).edit();
		settingsEdit.putString("referrer", decodedReferrer);
		// commit() writes synchronously, so the value is saved before onReceive returns.
		settingsEdit.commit();
	}
}
