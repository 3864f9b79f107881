package com.parse;

import android.content.Context;
import android.util.Log;

/**
 * Replacement for the Parse SDK's entry point, written for this project from its callers; the
 * Parse server's part is done in process (ParseInstallation's table, ParsePush's delivery).
 */
public class Parse {

	public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;

	static Context applicationContext;
	private static int logLevel = Log.INFO;

	public static void initialize(Context context, String applicationId, String clientKey) {
		applicationContext = context.getApplicationContext();
		Log.i("Parse", "initialized with applicationId " + applicationId + " and clientKey " + clientKey);
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/** Writes what the in-process server does, when the log level asks for it. */
	static void log(String message) {
		if (logLevel <= Log.DEBUG)
			Log.d("Parse", message);
	}
}
