/*
 * Builds a system notification from a push broadcast whose extras carry a JSON payload under
 * com.parse.Data, with a required title and alert and an optional image_url and notificationID.
 * The raw payload, the channel and the notificationID are copied into an intent for
 * DorrinexActivity, which is wrapped in a PendingIntent keyed by a running counter. The large icon
 * comes from image_url when one is given, otherwise from the app_icon drawable. Any failure along
 * the way is logged and no notification is shown.
 */
package com.dorrinex.library.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.DorrinexApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Turns a push payload under "com.parse.Data" into a system notification that opens
 * DorrinexActivity.
 */
public class DorrinexParseReceiver extends BroadcastReceiver {

	/**
	 * Serves both as the notify ID and as the PendingIntent request code of the next push. It is
	 * only incremented after a successful notify, so a push that fails reuses the same value. It
	 * is static, so it resets to 1000 when the process restarts.
	 */
	private static int notificationID = 1000;
	private String TAG = "DorrinexParseReceiver";

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "===================> PUSH RECEIVED <==================");

		Bundle extras = intent.getExtras();

		if (extras!=null) {
			try {

				JSONObject jsonDatas = new JSONObject(extras.getString("com.parse.Data"));
				// getString throws JSONException when title or alert is absent, which sends the
				// whole push into the catch below.
				String title = jsonDatas.getString("title");
				String message = jsonDatas.getString("alert");
				String imagePath = null;

				if (jsonDatas.has("image_url")) {
					imagePath = jsonDatas.getString("image_url");
				}

				// Empty rather than null, so the notificationID extra is always present on the
				// opened intent.
				String id = "";
				if (jsonDatas.has("notificationID")) {
					id = jsonDatas.getString("notificationID");
				}

				long when = new Date().getTime();

				// Create intent to send on application start
				// -- Used on open notification
				Intent notificationIntent = new Intent(context, DorrinexActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, a DorrinexActivity already at the top receives
				// this intent through onNewIntent instead of a new instance being created.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// The original payload and channel are passed on unchanged, so the activity can
				// read them the same way this receiver did.
				Bundle intentExtras = new Bundle();
				intentExtras.putString("com.parse.Data",   extras.getString("com.parse.Data"));
				intentExtras.putString("com.parse.Channel",extras.getString("com.parse.Channel"));
				intentExtras.putString("notificationID", id);
				notificationIntent.putExtras(intentExtras);

				// The notification's own ID as request code gives each push its own PendingIntent,
				// so each tap carries that push's extras.
				PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, 0);

				Resources res = context.getResources();
				int iconID = res.getIdentifier("app_icon", "drawable",DorrinexApplication.context.getPackageName());

				Bitmap icon = null;

				// The image is downloaded on a thread of its own, as the main thread may not use
				// the network, and the receiver waits for it; any failure falls back to the
				// bundled app_icon.
				if(imagePath!=null && !imagePath.equals("")){
					Log.d(TAG,"Notification with online image - url: "+imagePath);
					try {
						final URL url = new URL(imagePath);
						FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
							public Bitmap call() throws Exception {
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								try {
									connection.setDoInput(true);
									connection.connect();
									InputStream input = connection.getInputStream();
									return BitmapFactory.decodeStream(input);
								} finally {
									connection.disconnect();
								}
							}
						});
						new Thread(download).start();
						// get() blocks onReceive, with no timeout, until the download ends. An
						// exception thrown in call() arrives here wrapped in an ExecutionException
						// and triggers the fallback.
						icon = download.get();
					} catch (Exception e) {
						Log.e(TAG,"Notification with online image - ERROR");
						icon = BitmapFactory.decodeResource(context.getResources(),iconID);
					}
				}else{
					icon = BitmapFactory.decodeResource(context.getResources(),iconID);
				}

				Notification _notification;

				// There are three paths by API level. Honeycomb and later use
				// Notification.Builder; Jelly Bean and later also add BigTextStyle, so long alerts
				// can expand, and call build(). Older releases use the deprecated constructor with
				// setLatestEventInfo and set auto-cancel by flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Notification.Builder notifBuilder = new Notification.Builder(context);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Notification.BigTextStyle notifStyle = new Notification.BigTextStyle();
						notifStyle.setBigContentTitle(title);
						notifStyle.bigText(message);
						notifBuilder.setStyle(notifStyle);
					}

					// The vibration pattern is 0 ms delay, 500 ms on, 100 ms off, then 400 ms on.
					// Auto-cancel removes the notification once it is tapped.
					notifBuilder
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconID)
					.setLargeIcon(icon)
					.setContentIntent(contentIntent)
					.setVibrate(new long[] { 0, 500, 100, 400 })
					.setWhen(when).setAutoCancel(true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						_notification = notifBuilder.build();
					} else {
						_notification = notifBuilder.getNotification();
					}
				} else {
					_notification = new Notification(iconID, message, when);
					_notification.setLatestEventInfo(DorrinexApplication.context, title, message, contentIntent);
					_notification.flags |= Notification.FLAG_AUTO_CANCEL;
				}

				NotificationManager _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The post-increment makes the notify ID equal the request code used for
				// contentIntent above: 1000 for the first push, then 1001.
				_nm.notify(notificationID++, _notification);

			} catch (Exception e) {
				Log.e(TAG,  "DorrinexParseReceiver - ERROR - Unable to create the notification : "+e.toString());
				Log.e(TAG, " -> Error message : "+e.getMessage());
			}
		}else{
			Log.d(TAG, "Bundle extras are null");
		}
	}
}
