/*
 * Writes values to the current ParseInstallation and subscribes it to push channels. The set
 * methods only change the local installation. save uploads the changes in the background, so it
 * has to follow the setters for the values to reach the server.
 */
package com.dorrinex.library.notification;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorrinex.library.DorrinexApplication;
import com.parse.ParseInstallation;
import com.parse.PushService;

public class ParseFunctions {

	private String TAG = "ParseFunctions";
	private boolean LOG = false;

	public void setInt(String name, int value) {
		if (LOG)
			Log.d(TAG, "SetInt Name: " + name + " Value: " + value);
		ParseInstallation.getCurrentInstallation().put(name, value);
	}

	public void setString(String name, String value) {
		if (LOG)
			Log.d(TAG, "SetString Name: " + name + " Value: " + value);
		ParseInstallation.getCurrentInstallation().put(name, value);
	}
	
	public void setDate(String name, String value) {
		 if(LOG) Log.d(TAG,"SetDate Name: "+name+" Value: "+value);
		ParseInstallation.getCurrentInstallation().put(name, value);
	}

	/**
	 * Subscribes with the app's launcher activity as the class that pushes open. If the package
	 * has no launch intent, the resulting exception is caught and logged, and nothing is
	 * subscribed.
	 */
	@SuppressWarnings("unchecked")
	public void setChannel(String channel) {
		try {
			Intent intent = DorrinexApplication.context.getPackageManager()
					.getLaunchIntentForPackage(DorrinexApplication.context.getPackageName());
			Class<? extends Activity> entryClass = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());

			if (LOG)
				Log.d(TAG, "SetChannel Channel name: " + channel
						+ " Entry class: com.dorrinex.library.DorrinexActivity");

			PushService.subscribe(DorrinexApplication.context, channel, entryClass);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	public void save() {
		if (LOG)
			Log.d(TAG, "Save");
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}

	public void setLogger(boolean state) {
		LOG = state;
	}
}
