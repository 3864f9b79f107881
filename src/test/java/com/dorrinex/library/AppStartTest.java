/*
 * Checks what starting the app sends, reading the "Unity" log entries through Unity.messages. It
 * covers the application's setup, launch URIs and the install referrer. Each launch builds a new
 * DorrinexActivity, and messages accumulate across launches within a test.
 */
package com.dorrinex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dorrinex.Unity;
import com.dorrinex.services.deviceinfos.DeviceInfos;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartInitialisesParseWithTheManifestKeysAndPublishesItsContext() {
		assertEquals(RuntimeEnvironment.getApplication(), DorrinexApplication.context);
		// The first Parse log line must carry the application id and client key from the manifest;
		// exactly one PushService log entry is expected.
		assertEquals("initialized with applicationId purplz10-application-id and clientKey purplz10-client-key",
				ShadowLog.getLogsForTag("Parse").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("PushService").size());
	}

	@Test
	public void launchUriGoesToTheMainObjectAndAPlainLaunchSendsNothing() {
		// A launch without a data URI must send nothing.
		Robolectric.buildActivity(DorrinexActivity.class).setup();
		assertEquals(Collections.emptyList(), Unity.messages());

		launch("purplz10://campaign?utm_source=ads&utm_medium=banner");
		// With no query, the fragment is sent as the query: "#utm_source=mail" gives
		// "utm_source=mail".
		launch("purplz10://campaign#utm_source=mail");
		assertEquals(Arrays.asList(
				"Main.OnTrackingRetrieved({\"scheme\":\"purplz10\",\"host\":\"campaign\",\"query\":\"utm_source=ads&utm_medium=banner\"})",
				"Main.OnTrackingRetrieved({\"scheme\":\"purplz10\",\"host\":\"campaign\",\"query\":\"utm_source=mail\"})"),
				Unity.messages());
	}

	@Test
	public void aLaunchUriGoesToMainWhenTheMetaDataLacksTheMainClassName() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), DorrinexActivity.class), PackageManager.GET_META_DATA);
		// Without projectMainClassName, the tracking message must still go to the object Main.
		info.metaData.remove("projectMainClassName");
		info.metaData.putString("screenOrientation", "portrait");
		shadowOf(pm).addOrUpdateActivity(info);
		launch("purplz10://campaign?utm_source=ads");
		assertEquals(Collections.singletonList(
				"Main.OnTrackingRetrieved({\"scheme\":\"purplz10\",\"host\":\"campaign\",\"query\":\"utm_source=ads\"})"),
				Unity.messages());
	}

	private static void launch(String uri) {
		Robolectric.buildActivity(DorrinexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
	}

	@Test
	public void installReferrerIsStoredDecodedThenSentOnce() {
		Robolectric.buildActivity(DorrinexActivity.class).setup();
		DeviceInfos deviceInfos = new DeviceInfos();
		// Before any referrer broadcast arrives, this call sends nothing.
		deviceInfos.checkInstallReferrer();
		assertTrue(Unity.messages().isEmpty());

		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26utm_term%3Dpurple+game"));
		Unity.idle();
		// The first call returns 0 and sends the message; the second sends nothing, so one message
		// in all.
		assertEquals(0, deviceInfos.checkInstallReferrer());
		deviceInfos.checkInstallReferrer();
		assertEquals(Collections.singletonList(
				"Main.OnTrackingRetrieved({\"scheme\":\"\",\"host\":\"\",\"query\":\"utm_source=ads&utm_term=purple game\"})"),
				Unity.messages());
	}

	@Test
	public void aReferrerWithABrokenEscapeIsStoredAsMalformed() {
		Robolectric.buildActivity(DorrinexActivity.class).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign=50%_off"));
		Unity.idle();
		new DeviceInfos().checkInstallReferrer();
		assertEquals(Collections.singletonList("Main.OnTrackingRetrieved({\"scheme\":\"\",\"host\":\"\",\"query\":\"malformed\"})"),
				Unity.messages());
	}
}
