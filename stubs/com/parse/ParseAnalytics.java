package com.parse;

import android.content.Intent;
import android.util.Log;

/**
 * Replacement for the Parse SDK's analytics, written for this project from its callers: an app
 * open is recorded in the log, with the push's data when a push opened the app.
 */
public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
		// Only logs, unlike Parse, which reports the app open to its server.
		String pushData = intent == null ? null : intent.getStringExtra("com.parse.Data");
		Log.i("ParseAnalytics", pushData == null ? "app opened" : "app opened from push " + pushData);
	}
}
