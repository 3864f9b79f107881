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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.DorrinexApplication;

import java.net.URLEncoder;
import java.util.Date;

public class DorrinexLocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * Counter starts at 10000 so these IDs stay apart from DorrinexParseReceiver's, which start at
	 * 1000; it is static and resets when the process restarts.
	 */
	private static int notificationID = 10000;
	private String TAG = "DorrinexLocalNotificationReceiver";

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "=========> Retrieve local notification <=========");

		// getExtras() can be null here, and the null dereference on the next line happens outside
		// the try block, so nothing catches it.
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("contentTitle");
		String message = bundle.getString("contentText");
		String id = bundle.getString("utm");
		
		Log.d(TAG, "Title: " + title + " Message: " + message + " ID: " + id);
		
		try {
			long when = new Date().getTime();
			// What follows the 16th character is the scheme of the opened intent's URI; a shorter
			// package name leaves it empty.
			String packageName = DorrinexApplication.context.getPackageName();
			packageName = packageName.substring(Math.min(16, packageName.length()));

			// The utm reaches the opened activity as the query of its data URI.
			String query = null;
			if (id != null) {
				String urlEncodedUTM = URLEncoder.encode(id, "UTF-8");
				query = "notificationID=".concat(urlEncodedUTM);
			}

			// Create intent to send on application start
			// -- Used on open notification
			Intent notificationIntent = new Intent(context, DorrinexActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (query != null)
				notificationIntent.setData(Uri.parse(packageName + "://?" + query));
			// Request code 0 with flags 0 makes notifications with the same URI share one
			// PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			Resources res = context.getResources();
			int iconID = res.getIdentifier("app_icon", "drawable",DorrinexApplication.context.getPackageName());
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
					iconID);

			Notification _notification;

			// Notification.Builder needs API 11; older devices use the deprecated constructor
			// below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Notification.Builder notifBuilder = new Notification.Builder(context);

				// BigTextStyle (API 16) shows the full message when the notification is expanded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Notification.BigTextStyle notifStyle = new Notification.BigTextStyle();
					notifStyle.setBigContentTitle(title);
					notifStyle.bigText(message);
					notifBuilder.setStyle(notifStyle);
				}

				notifBuilder
						.setContentTitle(title)
						.setContentText(message)
						.setSmallIcon(iconID)
						.setLargeIcon(icon)
						.setContentIntent(contentIntent)
						.setVibrate(new long[] { 0, 500, 100, 400 })
						.setWhen(when).setAutoCancel(true);

				// build() exists only from API 16; getNotification() is its older name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					_notification = notifBuilder.build();
				} else {
					_notification = notifBuilder.getNotification();
				}
			} else {
				_notification = new Notification(iconID, message, when);
				_notification.setLatestEventInfo(
						DorrinexApplication.context, title, message,
						contentIntent);
				_notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			NotificationManager _nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Each alert takes a new ID, so new alerts never replace earlier ones.
			_nm.notify(notificationID++, _notification);
		} 
		catch (Exception e) {
			Log.e(TAG,
					"LocalNotification Service - ERROR - Unable to create the notification : " + e.toString());
		}
	}
}
