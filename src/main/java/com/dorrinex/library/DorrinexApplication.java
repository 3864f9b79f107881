/*
 * Application subclass that keeps the application context in a static field and, at process start,
 * sets up Parse with the ids from the application's manifest meta-data, then starts its push
 * service.
 */
package com.dorrinex.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.parse.Parse;
import com.parse.PushService;

public class DorrinexApplication extends Application {

	/**
	 * Set in onCreate, so it is null until the application object is created.
	 */
	public static Context context;
	private String TAG = "DorrinexApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Log.d(TAG, "Create Application.");
		_initParse();
	}

	private void _initParse() {		
		Log.d("DorrinexApplication", "Init Parse.");
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Both ids come from the application's meta-data.
			String applicationId = aBundle.getString("applicationId");
			String clientKey = aBundle.getString("clientKey");
			Parse.initialize(this, applicationId, clientKey);
			Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
			PushService.startServiceIfRequired(this);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("DorrinexApplication", e.toString());
		}
	}
}
