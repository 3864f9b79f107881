/*
 * Drives NativeUI's alert, confirm and spinner dialogs on a set-up DorrinexActivity, checking both
 * the dialogs Robolectric records and the messages sent to Unity. Each call is followed by
 * Unity.idle() before a dialog is read, so the dialog has been shown by the time it is looked up.
 */
package com.dorrinex.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dorrinex.Unity;
import com.dorrinex.library.DorrinexActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeUITest {

	private final NativeUI nativeUI = new NativeUI();

	@Before
	public void launch() {
		Robolectric.buildActivity(DorrinexActivity.class).setup();
	}

	private static AlertDialog shown() {
		Unity.idle();
		// Returns the most recent alert dialog Robolectric has recorded, after pending work has
		// run.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertAndConfirmShowTheirTextsAndTellUnityWhichButtonWasTapped() {
		nativeUI.showAlertDialog("Welcome", "Your reward is ready.", "OK");
		AlertDialog alert = shown();
		assertEquals("Welcome", shadowOf(alert).getTitle());
		assertEquals("Your reward is ready.", shadowOf(alert).getMessage());
		// The back key cannot dismiss it; tapping the neutral button reports AlertViewDidDismiss.
		assertFalse(shadowOf(alert).isCancelable());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		nativeUI.showConfirmDialog("Quit", "Leave the game?", "Yes", "No");
		AlertDialog confirm = shown();
		assertEquals("Leave the game?", shadowOf(confirm).getMessage());
		assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second confirm, dismissed with the negative button, reports ConfirmViewDidCancel,
		// which comes third in the expected order.
		nativeUI.showConfirmDialog("Quit", "Leave the game?", "Yes", "No");
		shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		assertEquals(Arrays.asList("DorrinexLibrary_NativeUI.AlertViewDidDismiss()",
				"DorrinexLibrary_NativeUI.ConfirmViewDidConfirm()", "DorrinexLibrary_NativeUI.ConfirmViewDidCancel()"),
				Unity.messages());
	}

	@Test
	public void aSpinnerIsHiddenByItsOwnIdOnly() {
		nativeUI.showSpinner("loading");
		Unity.idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Hiding an id other than the spinner's leaves it showing.
		nativeUI.hideSpinner("saving");
		Unity.idle();
		assertTrue(spinner.isShowing());
		nativeUI.hideSpinner("loading");
		Unity.idle();
		assertFalse(spinner.isShowing());

		// A show and a hide queued before one idle leave the spinner hidden, so the hide is
		// applied after the show.
		nativeUI.showSpinner("loading");
		nativeUI.hideSpinner("loading");
		Unity.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
