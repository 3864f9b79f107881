/*
 * Sends server pushes and schedules local alarm notifications. sendNotifWhereStringParamEqualsTo
 * builds a JSON payload, takes its title from the GCMInfos preferences and sends it in the
 * background to the matching installations. sendLocalNotification registers an AlarmManager
 * broadcast to DorrinexLocalNotificationReceiver that carries title, text and utm, either once or
 * repeating. cancelLocalNotification rebuilds the same broadcast PendingIntent from an ID to
 * cancel it. LOG, set through setLogger, switches on the debug log at the start of each method.
 */
package com.dorrinex.library.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorrinex.library.DorrinexApplication;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFunctions {

	/**
	 * Recurrence codes passed as recurrenceType. Any value other than 1 to 4 schedules a single
	 * alarm.
	 */
	private static int RECURRENCE_NONE = 0;
	private static int RECURRENCE_DAY = 1;
	private static int RECURRENCE_WEEK = 2;
	private static int RECURRENCE_MONTH = 3;
	private static int RECURRENCE_YEAR = 4;

	/**
	 * The next request code for alarms scheduled without an ID. It is replaced from the
	 * localNotifications preferences before each use.
	 */
	private static int requestCode = 1000;
	private String TAG = "NotificationFunctions";

	private boolean LOG = false;

	/**
	 * Sends a server push to installations whose field `name` equals `value`; the received payload
	 * is handled by DorrinexParseReceiver.
	 */
	public void sendNotifWhereStringParamEqualsTo(String name, String value,
			String message, String utm) {

		if (name != null) {

			if (LOG)
				Log.d(TAG, "SendNotifWhereStringParamEqualsToFunction "
						+ name + " = " + value + ", " + message + ", " + utm);

			ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
			pushQuery.whereEqualTo(name, value);

			ParsePush push = new ParsePush();
			push.setQuery(pushQuery);

			try {
				JSONObject json = new JSONObject();
				json.put("title", DorrinexApplication.context.getSharedPreferences("GCMInfos", Context.MODE_PRIVATE).getString("applicationName", ""));
				json.put("alert", message);
				json.put("badge", "Increment");
				json.put("action", DorrinexApplication.context.getPackageName() + ".RECEIVE");

				// notificationID is only added for a non-empty utm. When it is absent, the
				// receiver falls back to an empty string.
				if (utm.length() > 0) {
					json.put("notificationID", utm);
				}
				push.setData(json);
				push.sendInBackground();
			} catch (JSONException e) {
				Log.d(TAG, "SendNotifWhereStringParamEqualsTo Error !");
				Log.e(TAG, e.toString());
			}
		}
	}

	public void sendLocalNotification(String message, String ts, String title,
			String utm, int recurrenceType, int id) {

		if (LOG)
			Log.d(TAG, "SendLocalNotification.");

		Context context;
		AlarmManager am;
		PendingIntent sender;
		// ts is seconds since the epoch as a decimal string. A non-numeric value throws
		// NumberFormatException out of this method.
		long timestamp = Long.parseLong(ts);

		if ((message != null) && (timestamp > 0)) {

			context = DorrinexApplication.context;
			// Converted to milliseconds for AlarmManager: ts "90" becomes 90000, which lies far in
			// the past and is only logged below.
			timestamp = timestamp * 1000;

			Calendar cal = Calendar.getInstance();

			if (cal.getTimeInMillis() > timestamp) {
				Log.d(TAG, "timestamp is older than current time");
			} else {

				Intent intent = new Intent(context,
						DorrinexLocalNotificationReceiver.class);
				intent.putExtra("contentTitle", title);
				intent.putExtra("contentText", message);
				intent.putExtra("utm", utm);

				// A caller-chosen id of 0 or more becomes the request code. Scheduling again with
				// the same id reuses that PendingIntent, and FLAG_UPDATE_CURRENT replaces its
				// extras.
				if (id > -1) {
					sender = PendingIntent.getBroadcast(context, id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					// A fresh code keeps anonymous alarms from overwriting one another; the next one
					// is stored, so a restarted process goes on from it.
					SharedPreferences codes = context.getSharedPreferences("localNotifications", Context.MODE_PRIVATE);
					// Example: with 1005 stored, this alarm uses 1005 and 1006 is saved for the
					// next one. With nothing stored, the static value is used.
					requestCode = codes.getInt("requestCode", requestCode);
					codes.edit().putInt("requestCode", requestCode + 1).commit();
					sender = PendingIntent.getBroadcast(context, requestCode++,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				// Cancel any alarm already scheduled with this ID
				if (id > -1)
					am.cancel(sender);
				// Month and year repeats are fixed intervals of 30 and 365 days from the first
				// trigger, not calendar months or years.
				if (recurrenceType == RECURRENCE_DAY)
					am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp,
							AlarmManager.INTERVAL_DAY, sender);
				else if (recurrenceType == RECURRENCE_WEEK)
					am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp,
							AlarmManager.INTERVAL_DAY * 7, sender);
				else if (recurrenceType == RECURRENCE_MONTH)
					am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp,
							AlarmManager.INTERVAL_DAY * 30, sender);
				else if (recurrenceType == RECURRENCE_YEAR)
					am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp,
							AlarmManager.INTERVAL_DAY * 365, sender);
				else
					am.set(AlarmManager.RTC_WAKEUP, timestamp, sender);

				Log.d(TAG,
						"setting params to run at "
								+ Long.toString(timestamp));
			}
		}else{
			Log.d(TAG, "cannot set local notification, not enough params");
		}
	}

	/**
	 * Cancels only an alarm whose request code equals id. Extras take no part in PendingIntent
	 * matching, so this bare intent matches one built with extras in sendLocalNotification.
	 */
	public void cancelLocalNotification(int id) {

		if (LOG)
			Log.d(TAG, "CancelLocalNotification ID: " + id);

		try {
			Intent intent = new Intent(DorrinexApplication.context,
					DorrinexLocalNotificationReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(
					DorrinexApplication.context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) DorrinexApplication.context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);

		} catch (Exception e) {
			Log.d(TAG, "CancelLocalNotification Error !");
			Log.d(TAG, e.toString());
		}
	}

	public void setLogger(boolean state) {
		LOG = state;
	}

}
