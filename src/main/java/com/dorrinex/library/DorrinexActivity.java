/*
 * Unity player activity that logs each app open to Parse analytics, sends purchase results to the
 * billing helper, and passes the URI that launched it to Unity. The URI's scheme, host and query
 * go out as one JSON string to a Unity object named in the activity's meta-data.
 */
package com.dorrinex.library;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.services.inapp.ExtensionContext;
import com.parse.ParseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrinexActivity extends UnityPlayerNativeActivity {
	
	private String TAG = "DorrinexActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Passes the launching intent so that Parse can tell whether the app was opened from a
	    // push.
	    ParseAnalytics.trackAppOpened(getIntent());
		
	    // Only the intent that created the activity is read here.
	    _retrieveURITracking();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store's answer to a purchase goes to the billing helper.
		if (ExtensionContext.mHelper == null || !ExtensionContext.mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void _retrieveURITracking() {
		try {
			String projectMainClassName = "";
			Uri data = this.getIntent().getData();
			try {
		        // GET_META_DATA is needed for infos.metaData to be filled in.
		        ActivityInfo infos = getPackageManager()
					     .getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				Bundle aBundle =  infos.metaData;
				// Falls back to "Main" when the activity has no meta-data, or the key is missing or
				// holds an empty string.
				if (aBundle != null && !"".equals(aBundle.getString("projectMainClassName", ""))) {
					projectMainClassName = aBundle.getString("projectMainClassName");
				} else {
					projectMainClassName = "Main";
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (data != null) {
		 		String scheme = data.getScheme();
		 		String host = data.getHost();
		 		String query = "";
			 	 if (data.getEncodedQuery()!=null) {
					 query = data.getEncodedQuery();
				 } else {
					 query = data.getEncodedFragment();
				 }
			 	try {
		 		JSONObject retrievedTracks = new JSONObject();
		 		retrievedTracks.put("scheme", scheme);
		 		retrievedTracks.put("host", host);
		 		// With a null value, org.json removes the key, so a URI with neither query nor
		 		// fragment yields JSON without "query".
		 		retrievedTracks.put("query", query);
				// Sends, for example, {"scheme":"myapp","host":"open","query":"ref=ads"} to the
				// OnTrackingRetrieved method of that Unity object.
				UnityPlayer.UnitySendMessage(projectMainClassName, "OnTrackingRetrieved", retrievedTracks.toString());	 		
		   		} catch (JSONException e) {
		   			Log.e(TAG, e.toString());
		   		}
				} 
			} catch (NullPointerException e)
			{
				Log.e(TAG, "RetrieveURITracking Error !");
				Log.e(TAG, e.toString());
			}
			 
	}
}
