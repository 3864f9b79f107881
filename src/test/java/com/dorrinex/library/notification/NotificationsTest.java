/*
 * Checks local notifications scheduled with AlarmManager and push notifications delivered by
 * broadcast through the in-process Parse server. Alarms and posted notifications are read from
 * Robolectric's AlarmManager and NotificationManager shadows. A test fires an alarm by sending its
 * PendingIntent, or a push by sending the receive broadcast, then inspects the posted notification
 * and the content intent it carries back to DorrinexActivity or Unity. Times given to
 * sendLocalNotification are Unix seconds in a string.
 */
package com.dorrinex.library.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.dorrinex.Unity;
import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.DorrinexApplication;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationFunctions notifications = new NotificationFunctions();
	private final ParseFunctions parse = new ParseFunctions();
	/**
	 * The shadow records every alarm set or cancelled through the system AlarmManager.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private static String inOneHour() {
		// Seconds, not milliseconds, one hour ahead, so the alarm lies in the future.
		return Long.toString(System.currentTimeMillis() / 1000 + 3600);
	}

	private List<Notification> shown() {
		// Unity.idle() comes first so notifications posted after a broadcast or alarm are already
		// recorded.
		Unity.idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void eachRecurrenceRepeatsAtItsIntervalAndTheSameIdReplacesItsAlarm() {
		// Recurrences 0 to 4, each under its own id, set five alarms. The next call reuses id 2
		// and replaces that alarm, so the sorted intervals stay five: 0 (no repeat), a day, a
		// week, 30 days and 365 days.
		for (int recurrence = 0; recurrence <= 4; recurrence++)
			notifications.sendLocalNotification("Come back!", inOneHour(), "Purplz", "", recurrence, recurrence);
		notifications.sendLocalNotification("Come back soon!", inOneHour(), "Purplz", "", 2, 2);
		List<Long> intervals = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			intervals.add(alarm.getIntervalMs());
		Collections.sort(intervals);
		long day = AlarmManager.INTERVAL_DAY;
		assertEquals(List.of(0L, day, 7 * day, 30 * day, 365 * day), intervals);
	}

	@Test
	public void aPastTimeOrNoMessageSchedulesNothingAndCancelRemovesTheAlarmOfItsId() {
		// A time 60 seconds in the past and a null message each schedule nothing.
		notifications.sendLocalNotification("Too late", Long.toString(System.currentTimeMillis() / 1000 - 60), "Purplz", "", 0, 1);
		notifications.sendLocalNotification(null, inOneHour(), "Purplz", "", 0, 2);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		notifications.sendLocalNotification("Come back!", inOneHour(), "Purplz", "", 1, 3);
		notifications.sendLocalNotification("Come back!", inOneHour(), "Purplz", "", 1, 4);
		// Cancelling id 3 removes only its alarm; id 4's stays.
		notifications.cancelLocalNotification(3);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void anonymousAlarmsStayApartAfterTheProcessRestarts() throws Exception {
		Field requestCode = NotificationFunctions.class.getDeclaredField("requestCode");
		requestCode.setAccessible(true);
		for (String message : new String[] { "Come back!", "Your lives are full!" }) {
			// requestCode is a static counter. Resetting it to 1000 before each call mimics a
			// fresh process, yet the two alarms with id -1 still stay separate.
			requestCode.setInt(null, 1000); // as in a new process
			notifications.sendLocalNotification(message, inOneHour(), "Purplz", "", 0, -1);
		}
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void theFiredAlarmShowsItsTitleAndTextAndItsTapCarriesTheUtm() throws Exception {
		notifications.sendLocalNotification("Your lives are full!", inOneHour(), "Purplz", "lives full", 0, 5);
		// Sending the alarm's PendingIntent fires it at once instead of advancing the clock.
		alarms.getNextScheduledAlarm().operation.send();
		Notification notification = shown().get(0);
		assertEquals("Purplz", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your lives are full!", text(notification));

		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(DorrinexActivity.class, opened).setup();
		// The scheme plz10 is what follows the first 16 characters of com.dorrinex.purplz10, and
		// the notification id "lives full" arrives form-encoded as lives+full.
		assertEquals(List.of("Main.OnTrackingRetrieved({\"scheme\":\"plz10\",\"host\":\"\",\"query\":\"notificationID=lives+full\"})"),
				Unity.messages());

		// A package name of under 16 characters leaves the URI's scheme empty.
		notifications.sendLocalNotification("Short name", inOneHour(), "Purplz", "short", 0, 6);
		// The context is swapped only after the alarm is set, so the ten-character package name
		// takes effect when the alarm fires.
		DorrinexApplication.context = new ContextWrapper(app) {
			public String getPackageName() {
				return "com.purplz";
			}
		};
		alarms.getNextScheduledAlarm().operation.send();
		assertEquals("notificationID=short", shadowOf(shown().get(1).contentIntent).getSavedIntent().getData().getQuery());
	}

	@Test
	public void aPushToInstallationsWithAFieldValueShowsOnThisDeviceAndOpensTheActivity() {
		parse.setString("team", "purple");
		parse.setInt("level", 12);
		// The saved installation has team purple, so a push filtered on team orange posts nothing.
		parse.save();
		notifications.sendNotifWhereStringParamEqualsTo("team", "orange", "Orange team, regroup!", "");
		assertTrue(shown().isEmpty());
		notifications.sendNotifWhereStringParamEqualsTo("team", "purple", "Purple team, you won!", "victory");
		List<Notification> shown = shown();
		assertEquals(1, shown.size());
		assertEquals("Purple team, you won!", text(shown.get(0)));
		Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		// The matching push opens DorrinexActivity and passes its notification id as the
		// notificationID extra.
		assertEquals(DorrinexActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("victory", opened.getStringExtra("notificationID"));
	}

	@Test
	public void aChannelSubscriptionReceivesThePushesOfThatChannel() {
		parse.setChannel("news");
		parse.save();
		// Only the push for the subscribed news channel posts, and its tap carries the channel in
		// com.parse.Channel.
		notifications.sendNotifWhereStringParamEqualsTo("channels", "sports", "Match tonight", "");
		notifications.sendNotifWhereStringParamEqualsTo("channels", "news", "Version 1.1 is out", "");
		List<Notification> shown = shown();
		assertEquals(1, shown.size());
		assertEquals("Version 1.1 is out", text(shown.get(0)));
		assertEquals("news", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("com.parse.Channel"));
	}

	@Test
	public void aPushImageFromItsUrlIsTheLargeIconAndAnUnreachableOneFallsBackToTheAppIcon() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 5 PNG, served from a loopback server on a port the system picks (port 0).
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/reward.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		ProxySelector proxies = ProxySelector.getDefault();
		// As on a device, the main thread may not use the network.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					throw new IllegalStateException("network on the main thread");
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			push("http://127.0.0.1:" + server.getAddress().getPort() + "/reward.png");
			assertEquals(7, largeIcon(shown().get(0)).getWidth());
		} finally {
			server.stop(0);
			ProxySelector.setDefault(proxies);
		}
		// The server is stopped, so the same URL fails and the large icon falls back to the app
		// icon, 48 pixels wide.
		push("http://127.0.0.1:" + server.getAddress().getPort() + "/reward.png");
		assertEquals(48, largeIcon(shown().get(1)).getWidth());
	}

	@Test
	public void eachPushTapCarriesItsOwnPushData() throws Exception {
		// The second push has no notificationID, so its tap must carry an empty string in that
		// extra, which is what optString returns for a missing key.
		JSONObject sale = new JSONObject().put("title", "Sale").put("alert", "Half price gems today").put("notificationID", "sale_1");
		JSONObject event = new JSONObject().put("title", "Event").put("alert", "New boss");
		push(sale);
		push(event);
		List<Notification> shown = shown();
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			// Notifications are matched by their text rather than by posting order.
			JSONObject data = text(notification).equals("New boss") ? event : sale;
			assertEquals(data.toString(), opened.getStringExtra("com.parse.Data"));
			assertEquals(data.optString("notificationID"), opened.getStringExtra("notificationID"));
		}
	}

	private void push(String imageUrl) throws Exception {
		push(new JSONObject().put("title", "Purplz").put("alert", "A gift for you").put("image_url", imageUrl));
	}

	private void push(JSONObject data) {
		// setPackage keeps the broadcast to the app's own receivers; the push payload travels as a
		// JSON string in com.parse.Data.
		app.sendBroadcast(new Intent("com.dorrinex.purplz10.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", data.toString()));
	}

	private Bitmap largeIcon(Notification notification) {
		// Large icons are Icon objects; loading one gives a BitmapDrawable whose bitmap the tests
		// measure.
		return ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
	}
}
