/*
 * Exercises Appirater's rate prompt through the counters it keeps in SharedPreferences and the
 * messages it sends to Unity. Each test starts from a set-up DorrinexActivity and a new Appirater,
 * seeds or reads the preferences file, and counts the display messages in Unity.messages().
 */
package com.dorrinex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dorrinex.Unity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

	private static final String SHOWN = "DorrinexLibrary_RatePopup.DidDisplayAlert()";
	private Activity activity;
	private SharedPreferences settings;
	private Appirater appirater;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(DorrinexActivity.class).setup().get();
		settings = activity.getSharedPreferences("com.dorrinex.purplz10.appirater", 0);
		appirater = new Appirater();
	}

	private int prompts() {
		// Only display messages are counted, so button messages in the same list leave the count
		// unchanged.
		return Collections.frequency(Unity.messages(), SHOWN);
	}

	@Test
	public void promptsOnceLaunchesAndEventsReachTheResourcesThresholds() {
		// Five launches raise launchCount to 5 without a prompt.
		for (int launch = 1; launch <= 5; launch++)
			appirater.appLaunched(true);
		assertEquals(5, settings.getLong("launchCount", 0));
		assertEquals(0, prompts());

		// Nine events and a sixth launch give no prompt. After the tenth event, appLaunched(false)
		// still shows none, and only the next launch passed true does.
		for (int event = 1; event < 10; event++)
			appirater.significantEvent();
		appirater.appLaunched(true);
		assertEquals(0, prompts());
		appirater.significantEvent();
		appirater.appLaunched(false);
		assertEquals(0, prompts());
		appirater.appLaunched(true);
		assertEquals(1, prompts());
	}

	@Test
	public void promptsOnceTheDaysHavePassedAndAfterLaterOnceTheReminderDaysHave() {
		long day = 24 * 60 * 60 * 1000L;
		// Version code 1 matches what a launch writes, so these counts are kept. The extra second
		// puts the first launch strictly more than three days back.
		settings.edit().putInt("versionCode", 1).putLong("launchCount", 10)
				.putLong("dateFirstLaunch", System.currentTimeMillis() - 3 * day - 1000).commit();
		appirater.appLaunched(true);
		assertEquals(1, prompts());

		// A reminder pressed one day ago holds the prompt back, while one pressed two days and a
		// second ago lets it show again.
		settings.edit().putLong("dateReminderPressed", System.currentTimeMillis() - day).commit();
		appirater.appLaunched(true);
		assertEquals(1, prompts());
		settings.edit().putLong("dateReminderPressed", System.currentTimeMillis() - 2 * day - 1000).commit();
		appirater.appLaunched(true);
		assertEquals(2, prompts());
	}

	@Test
	public void aNewVersionCodeResetsTheCounts() {
		// Stored version 7 differs from the current 1, so the launch resets the counts:
		// launchCount restarts at 1, eventCount at 0, and no prompt shows despite 50 of each.
		settings.edit().putInt("versionCode", 7).putLong("launchCount", 50).putLong("eventCount", 50).commit();
		appirater.appLaunched(true);
		assertEquals(0, prompts());
		assertEquals(1, settings.getInt("versionCode", 0));
		assertEquals(1, settings.getLong("launchCount", 0));
		assertEquals(0, settings.getLong("eventCount", -1));
	}

	private Dialog showDialog(boolean displayRateLaterButton) {
		appirater.showRateDialog(displayRateLaterButton);
		// Unity.idle() runs before the lookup so the dialog is already recorded.
		Unity.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static View button(Dialog dialog, String name) {
		// Finds a button by its resource name in the app package; a name the layout lacks gives
		// null.
		return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", "com.dorrinex.purplz10"));
	}

	@Test
	public void eachButtonStoresItsChoiceTellsUnityAndRateOpensTheStore() {
		Dialog dialog = showDialog(true);
		assertEquals("Rate Purplz", shadowOf(dialog).getTitle());
		button(dialog, "rate").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(settings.getBoolean("rateClicked", false));
		Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.dorrinex.purplz10", store.getDataString());

		button(showDialog(true), "rateLater").performClick();
		assertTrue(settings.getLong("dateReminderPressed", 0) > 0);
		button(showDialog(true), "cancel").performClick();
		assertTrue(settings.getBoolean("dontShow", false));
		assertEquals(Arrays.asList(SHOWN, "DorrinexLibrary_RatePopup.DidOptToRate()", SHOWN,
				"DorrinexLibrary_RatePopup.DidOptToRemindLater()", SHOWN, "DorrinexLibrary_RatePopup.DidDeclineToRate()"),
				Unity.messages());

		// Once cancel has stored dontShow, an event leaves eventCount at 0 and a launch adds no
		// fourth prompt.
		appirater.significantEvent();
		appirater.appLaunched(true);
		assertEquals(0, settings.getLong("eventCount", 0));
		assertEquals(3, prompts());
	}

	@Test
	public void testModePromptsOnEveryLaunchEvenAfterAnOptOutAndFromTheGamesThread() throws Exception {
		// Test mode prompts despite dontShow; the second launch runs on another thread, which is
		// joined before counting.
		settings.edit().putBoolean("dontShow", true).commit();
		appirater.setTestMode(true);
		appirater.appLaunched(true);
		Thread game = new Thread(() -> appirater.appLaunched(true));
		game.start();
		game.join();
		assertEquals(2, prompts());
	}

	@Test
	public void theLaterButtonShowsOnlyWhenAskedFor() {
		assertEquals(View.VISIBLE, button(showDialog(true), "rateLater").getVisibility());
		assertEquals(View.GONE, button(showDialog(false), "rateLater").getVisibility());
	}
}
