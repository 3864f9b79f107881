/*
 * Runs the whole app once under Robolectric, in the order a game would call it, and prints what
 * Unity is sent and what appears on screen. Each call is followed by printing the new Unity
 * messages, read from ShadowLog's "Unity" tag, and any dialog or notification it produced.
 * unityMessagesPrinted marks how far that log has been printed, so each step shows only its own
 * messages. Background work is waited for by idling the main looper and polling the log. The steps
 * share one application, and the later steps reuse the notifications object and read Robolectric's
 * latest dialog, so their order matters.
 */
package com.dorrinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.dorrinex.library.Appirater;
import com.dorrinex.library.DorrinexActivity;
import com.dorrinex.library.notification.NotificationFunctions;
import com.dorrinex.library.notification.ParseFunctions;
import com.dorrinex.library.utils.NativeUI;
import com.dorrinex.services.deviceinfos.DeviceInfos;
import com.dorrinex.services.inapp.UnityBindings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: Robolectric starts the app from its manifest as Android would (DorrinexApplication,
 * then DorrinexActivity launched with a tracking URI), and this example plays the Unity scripts'
 * part, calling each bridge as a game would. It prints the Unity messages and what appears on
 * screen. The device's parts (the network, a referrer broadcast, an alarm firing, a tap) are done
 * through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/**
	 * Robolectric's application: the source of system services, broadcasts and resource ids for
	 * every step.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Notifications already printed; showNotifications skips any notification this list contains,
	 * so each call prints only the new ones.
	 */
	private final List<Notification> notificationsShown = new ArrayList<Notification>();
	/**
	 * Count of "Unity" log entries already printed; subList from this index yields only the newer
	 * ones, which relies on the log only growing during the run.
	 */
	private int unityMessagesPrinted;

	@Test
	public void start() throws Exception {
		// AppStartTest expects such a launch to reach Unity as Main.OnTrackingRetrieved, carrying
		// the URI's scheme, host and query.
		step("Android launches DorrinexActivity with purplz10://campaign?utm_source=example");
		Robolectric.buildActivity(DorrinexActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("purplz10://campaign?utm_source=example"))).setup();

		step("The Play Store's install referrer arrives; DeviceInfos.checkInstallReferrer, twice");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dexample%26utm_medium%3Dbanner"));
		// The broadcast is only queued; idling the main looper delivers it, so the referrer is
		// stored before checkInstallReferrer reads it.
		idle();
		DeviceInfos deviceInfos = new DeviceInfos();
		deviceInfos.checkInstallReferrer();
		// The second call shows the referrer is sent once: AppStartTest expects a single
		// Main.OnTrackingRetrieved message after two calls.
		deviceInfos.checkInstallReferrer();

		step("DeviceInfos, on Wi-Fi (the three hosts are this machine, where nothing serves HTTP)");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the device report a connected Wi-Fi network; getConnectionType's result is then
		// used as an index into NetworkType.values(), so it must be one of that enum's ordinals.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		System.out.println("  getConnectionType: " + DeviceInfos.NetworkType.values()[deviceInfos.getConnectionType()]);
		// Waits for three UpdateReachabilityStatus messages, for five seconds at most; awaitUnity
		// does not fail on timeout, so the next line prints whatever the checks have recorded by
		// then.
		awaitUnity(3, "UpdateReachabilityStatus");
		System.out.println("  reachable: google " + deviceInfos.isGoogleReachable() + ", facebook " + deviceInfos.isFacebookReachable()
				+ ", dorrinex " + deviceInfos.isDorrinexReachable());
		System.out.println("  getUserAgent: " + deviceInfos.getUserAgent());
		System.out.println("  getLocale: " + deviceInfos.getLocale());
		System.out.println("  isAppInstalled(com.dorrinex.purplz10): " + deviceInfos.isAppInstalled("com.dorrinex.purplz10"));
		System.out.println("  isAppInstalled(com.example.absent): " + deviceInfos.isAppInstalled("com.example.absent"));

		step("Appirater: appLaunched(true), significantEvent, showRateDialog(true); the player taps later");
		Appirater appirater = new Appirater();
		appirater.appLaunched(true);
		appirater.significantEvent();
		appirater.showRateDialog(true);
		// The rating dialog is not an AlertDialog, so showDialog and this tap find its views by
		// the resource ids rate, rateLater and cancel.
		tap((Button) showDialog().findViewById(id("rateLater")));

		step("NativeUI: an alert, a confirm, and a spinner shown then hidden");
		NativeUI nativeUI = new NativeUI();
		nativeUI.showAlertDialog("Welcome", "Your daily reward is ready.", "OK");
		// A one-button alert shows its button in the neutral slot; the confirm below puts "No" in
		// the negative slot.
		tap(((AlertDialog) showDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
		nativeUI.showConfirmDialog("Quit", "Leave the game?", "Yes", "No");
		tap(((AlertDialog) showDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
		nativeUI.showSpinner("loading");
		// The spinner is shown through the main looper, so it is idled before the latest dialog is
		// read; the same dialog is read again after hideSpinner.
		idle();
		System.out.println("  on screen: spinner \"loading\": " + ShadowDialog.getLatestDialog().isShowing());
		nativeUI.hideSpinner("loading");
		idle();
		System.out.println("  after hideSpinner(\"loading\"): " + ShadowDialog.getLatestDialog().isShowing());

		step("NotificationFunctions.sendLocalNotification in one hour, daily; the alarm fires; the player taps it");
		NotificationFunctions notifications = new NotificationFunctions();
		// Seconds since the epoch, as a string, one hour ahead; the next print turns the scheduled
		// alarm back into minutes: 3,600,000 ms left divides to 60 min, and a daily interval of
		// 86,400,000 ms divides to 24 h.
		String inOneHour = Long.toString(System.currentTimeMillis() / 1000 + 3600);
		notifications.sendLocalNotification("Your lives are full again!", inOneHour, "Purplz", "lives_full", 1, 7);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		System.out.println("  alarm in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0)
				+ " min, repeating every " + alarm.getIntervalMs() / 3600000 + " h");
		// Sends the alarm's PendingIntent as the AlarmManager would on firing; idling then
		// delivers it, and showNotifications returns the last new notification.
		alarm.operation.send();
		idle();
		Notification local = showNotifications();
		// The intent saved in the notification's contentIntent; launching DorrinexActivity with it
		// plays the player's tap.
		Intent opened = shadowOf(local.contentIntent).getSavedIntent();
		System.out.println("  tap: opens " + opened.getComponent().getShortClassName() + " with " + opened.getData());
		Robolectric.buildActivity(DorrinexActivity.class, opened).setup();

		step("ParseFunctions.setString(level, 12), save; NotificationFunctions.sendNotifWhereStringParamEqualsTo(level, 12)");
		ParseFunctions parse = new ParseFunctions();
		parse.setString("level", "12");
		parse.save();
		notifications.sendNotifWhereStringParamEqualsTo("level", "12", "Players of level 12: a new world is open!", "world_2");
		// Targets a value no installation in this run was given; showNotifications prints whatever
		// did appear, if anything.
		notifications.sendNotifWhereStringParamEqualsTo("level", "13", "Nobody has level 13 yet.", "");
		idle();
		showNotifications();

		step("ParseFunctions.setChannel(news), save; a push to the installations whose channels hold news");
		parse.setChannel("news");
		parse.save();
		notifications.sendNotifWhereStringParamEqualsTo("channels", "news", "Purplz 1.1 is out.", "");
		idle();
		showNotifications();

		step("UnityBindings (in-app purchases), with the stand-in store bound for the billing intent");
		// Routes the billing bind intent to the given service object, so the bindService call in
		// IabHelper.startSetup connects to it; the JSON is the product details it answers for
		// gems_100.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStoreStandIn"),
				new PlayStoreStandIn(app, "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"price\":\"0.99 EUR\"}"));
		UnityBindings inApp = new UnityBindings();
		inApp.initialize("the game's Play public key", false);
		awaitUnity(1, "InitializeCallback");
		// Asks the details of the in-app product gems_100 and of no subscriptions.
		inApp.getProductsInformations(new String[] { "gems_100" }, new String[0]);
		awaitUnity(1, "ProductsLoad");
		inApp.purchase("gems_100");
		awaitUnity(1, "Purchase");
		inApp.consume("{\"orderId\":\"GPA.0000\",\"productId\":\"gems_100\",\"purchaseToken\":\"unknown\"}", "");
		awaitUnity(1, "Consume");
		step("End");
	}

	/**
	 * Prints the messages left over from the last step before the new heading, so each message
	 * appears under the step that caused it; step("End") flushes the last ones.
	 */
	private void step(String title) {
		printUnityMessages();
		System.out.println("\n== " + title);
	}

	/**
	 * Runs the tasks queued on the main looper so far, including the listener posts made from
	 * background threads.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void printUnityMessages() {
		idle();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (ShadowLog.LogItem item : messages.subList(unityMessagesPrinted, messages.size()))
			System.out.println("  Unity <- " + item.msg);
		unityMessagesPrinted = messages.size();
	}

	/** Lets background work run until count more Unity messages have a method starting so. */
	private void awaitUnity(int count, String method) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
			int seen = 0;
			for (ShadowLog.LogItem item : messages.subList(unityMessagesPrinted, messages.size()))
				if (item.msg.contains("." + method))
					seen++;
			if (seen >= count)
				break;
			Thread.sleep(50);
		}
		printUnityMessages();
	}

	private int id(String name) {
		// getIdentifier returns 0 when no id has this name in the app's package.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Prints the dialog on screen: its title, its text and its visible buttons. */
	private Dialog showDialog() {
		// Flushes the messages from the call that opened the dialog, so they print before it.
		printUnityMessages();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("  on screen: dialog \"" + shadowOf(dialog).getTitle() + "\"");
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("    " + shadowOf(alert).getMessage());
			// An AlertDialog holds all three button views, so only the visible ones are printed.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
				if (alert.getButton(which).getVisibility() == View.VISIBLE)
					System.out.println("    [" + alert.getButton(which).getText() + "]");
		} else {
			// The dialog's layout must hold views with ids message, rate, rateLater and cancel, or
			// findViewById returns null here.
			System.out.println("    " + ((TextView) dialog.findViewById(id("message"))).getText());
			for (String button : new String[] { "rate", "rateLater", "cancel" })
				if (dialog.findViewById(id(button)).getVisibility() == View.VISIBLE)
					System.out.println("    [" + ((Button) dialog.findViewById(id(button))).getText() + "]");
		}
		return dialog;
	}

	private void tap(Button button) {
		System.out.println("  tap [" + button.getText() + "]");
		// performClick runs the click listener at once, so the Unity messages it sends are printed
		// right after.
		button.performClick();
		printUnityMessages();
	}

	/** Prints the notifications that appeared since the last call, and returns the last. */
	private Notification showNotifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification last = null;
		// getAllNotifications lists everything posted so far; those already in notificationsShown
		// are skipped, and the method returns null when nothing new appeared.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (notificationsShown.contains(notification))
				continue;
			notificationsShown.add(notification);
			System.out.println("  on screen: notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "\": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			last = notification;
		}
		return last;
	}
}
