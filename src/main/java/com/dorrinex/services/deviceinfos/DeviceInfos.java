/*
 * Reports device facts to a Unity game: connection type, whether three web hosts answer, the
 * browser user agent, the locale, installed packages and a stored install referrer. Most results
 * are returned directly. Reachability results, and the user agent when it is requested off the
 * main thread, arrive later through UnitySendMessage calls to the DorrinexLibrary_DeviceInfos
 * object. getConnectionType drives the main flow: testNetworkType sets _currentNetworkType, then
 * testReachability either clears the three flags or starts ReachabilityTester threads. Those
 * threads report back through onReachabilityTestComplete, and the isXReachable getters read the
 * flags it sets.
 */
package com.dorrinex.services.deviceinfos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfos {
	// network type
	private NetworkType _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
	/**
	 * These flags start false and are changed only by testReachability and
	 * onReachabilityTestComplete, so they can lag behind the latest getConnectionType call until
	 * its probe threads finish.
	 */
	private boolean _googleIsReachable = false;
	private boolean _dorrinexIsReachable = false;
	private boolean _facebookIsReachable = false;
	/**
	 * The user agent cache is static and shared by all instances; an empty string means not yet
	 * computed, so getUserAgent tries again on each call until a value is stored.
	 */
	private static String mUserAgent = "";

	
	// sends the stored install referrer to Unity once, always returns 0
	public int checkInstallReferrer()
	{
		String main_class = "";
		try {
			// The target Unity object is the activity's projectMainClassName meta-data when it is
			// set and nonempty, otherwise Main; if the lookup throws, main_class keeps its empty
			// initial value.
			ActivityInfo ai = UnityPlayer.currentActivity.getPackageManager().getActivityInfo(UnityPlayer.currentActivity.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			Bundle bundle = ai.metaData;
			if (bundle != null && bundle.getString("projectMainClassName") != null && !bundle.getString("projectMainClassName").equals(""))
				main_class = bundle.getString("projectMainClassName");
			else
				main_class = "Main";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences("sourcetracking",Context.MODE_PRIVATE);
		boolean tracked = sharedPreferences.getBoolean("tracked", false);
		if(!tracked)
		{
			String referrer = sharedPreferences.getString("referrer", "none");
			if(!referrer.equals("none"))
			{
				// The tracked flag is committed before the message is built, so even when a
				// JSONException follows, the referrer counts as handled and is never sent again.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("tracked", true);
				editor.commit();
				try
				{
					// The referrer goes in query with an empty scheme and host, e.g.
					// {"scheme":"","host":"","query":"utm_source=x"}.
					JSONObject retrievedTracks = new JSONObject();
					retrievedTracks.put("scheme", "");
					retrievedTracks.put("host", "");
					retrievedTracks.put("query", referrer);
					UnityPlayer.UnitySendMessage(main_class, "OnTrackingRetrieved", retrievedTracks.toString());
				}catch(JSONException e)
				{
					Log.e("Dorrinex", e.toString());
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the NetworkType ordinal at once (0 not connected, 1 other, 2 3G, 3 wifi);
	 * reachability results follow later as UpdateReachabilityStatus messages, and each call starts
	 * a new round of probes.
	 */
	public int getConnectionType()
	{
		testNetworkType();
		testReachability();
		return _currentNetworkType.ordinal();
	}
	/**
	 * Probes one host with a plain HTTP GET on its own thread and hands the result to the
	 * enclosing instance.
	 */
	class ReachabilityTester implements Runnable{

		private String _currentURL;

		public ReachabilityTester( String url){
			_currentURL = url;
		}

		@Override
		public void run(){
			boolean status = false;
			HttpClient httpclient = new DefaultHttpClient();
			try{
		        HttpResponse response = httpclient.execute(new HttpGet("http://"+ _currentURL));
		        StatusLine statusLine = response.getStatusLine();
		        // Any status below 400 counts as reachable, so a redirect such as 301 also passes;
		        // a caught exception leaves status false.
		        if(statusLine.getStatusCode() < 400){
		            status = true;
		        }
			}catch (ClientProtocolException e) {
				Log.d("Dorrinex", e.toString());
			}catch (IOException e) {
				Log.d("Dorrinex", e.toString());
			}finally {
				// Closes the connection and the response that is not read.
				httpclient.getConnectionManager().shutdown();
			}

			// Runs after the client is shut down, whether the request succeeded or threw a caught
			// exception.
			onReachabilityTestComplete(_currentURL, status);
		}

	}

	/**
	 * Declaration order matters: testReachability compares ordinals and skips probing for values
	 * below TYPE_3G.
	 */
	public enum NetworkType {
	    TYPE_NOT_CONNECTED,
	    TYPE_OTHER,
	    TYPE_3G,
	    TYPE_WIFI
	}

	public boolean isGoogleReachable()
	{
		return _googleIsReachable;
	}
	public boolean isFacebookReachable()
	{
		return _facebookIsReachable;
	}
	public boolean isDorrinexReachable()
	{
		return _dorrinexIsReachable;
	}
	public String getUserAgent()
	{
		// A cached nonempty value is returned without touching WebSettings again.
		if(!mUserAgent.equals("")){
			return mUserAgent;
		}
		try {
		// builds WebSettings through its hidden constructor to avoid creating a WebView
		Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor( Context.class, WebView.class);
		constructor.setAccessible(true);

		try {
		    WebSettings webSettings = constructor.newInstance(UnityPlayer.currentActivity, null);
		    mUserAgent = webSettings.getUserAgentString();
		    return mUserAgent;
		} finally {
		   constructor.setAccessible(false);
		}
		}catch (Exception e){
			// The fallback needs a real WebView, which is created directly when the caller is
			// already on the main thread.
			if(Thread.currentThread().getName().equalsIgnoreCase("main"))
			{
				WebView webView = new WebView(UnityPlayer.currentActivity);
				mUserAgent = webView.getSettings().getUserAgentString();
				return mUserAgent;
			}else{
				// Off the main thread the WebView is built on the UI thread later, so this call
				// returns the current cache (empty on first use), and UpdateUserAgent tells Unity
				// once the value is filled.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WebView webView = new WebView(UnityPlayer.currentActivity);
						mUserAgent = webView.getSettings().getUserAgentString();
						UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateUserAgent", "");
					}
				});
				return mUserAgent;
			}
		}
	}
	public String getLocale()
	{
		// Locale.toString gives language and country joined by an underscore, e.g. en_US.
		return Locale.getDefault().toString();
	}
	public boolean isAppInstalled(String packagename)
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean app_installed = false;
		try
		{
			// Any package the package manager knows counts as installed; NameNotFoundException
			// yields false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed ;
	}
	private void testNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // Having no active network and having one that is not yet CONNECTED both count as not
	    // connected.
	    if(activeNetwork == null){
	        _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
	        return;
	    }
	    if(activeNetwork.getState() != NetworkInfo.State.CONNECTED){
	        _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
	        return;
	    }
	    if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
	        _currentNetworkType = NetworkType.TYPE_WIFI;
	    }
	    else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.getSubtype() > TelephonyManager.NETWORK_TYPE_EDGE){
	        _currentNetworkType = NetworkType.TYPE_3G;
	    }
	    else{
	        _currentNetworkType = NetworkType.TYPE_OTHER;
	    }
	}

	private void testReachability() {
		// When not connected or on TYPE_OTHER, all flags are cleared and a single status message
		// is sent; otherwise three threads each send their own message when they finish.
		if(_currentNetworkType.ordinal() < NetworkType.TYPE_3G.ordinal()){
			_googleIsReachable = false;
			_facebookIsReachable = false;
			_dorrinexIsReachable = false;
			UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateReachabilityStatus", "");
		}else{
			(new Thread(new ReachabilityTester("www.google.com"))).start();
			(new Thread(new ReachabilityTester("www.facebook.com"))).start();
			(new Thread(new ReachabilityTester("www.dorrinex.com"))).start();
		}
	}

	/**
	 * Synchronized so the three probe threads set flags and notify Unity one at a time; an
	 * unrecognised url sets no flag but still sends the message.
	 */
	private synchronized void onReachabilityTestComplete(String url, boolean status) {
		if(url.equals("www.google.com")){
			_googleIsReachable = status;
		}
		if(url.equals("www.facebook.com")){
			_facebookIsReachable = status;
		}
		if(url.equals("www.dorrinex.com")){
			_dorrinexIsReachable = status;
		}
		UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateReachabilityStatus", "");
	}

}
