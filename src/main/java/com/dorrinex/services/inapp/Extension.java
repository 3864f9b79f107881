/*
 * Provides an initialize method that only writes a debug log line.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

public class Extension {
	private static String TAG = "InAppExtension";
	public void initialize()
	{
		Log.d(TAG, "Extension.initialize");
	}

}
