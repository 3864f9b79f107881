package com.dorrinex.library.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class NativeUI {

	/**
	 * Spinners shown and not yet hidden, keyed by caller id; shared by every NativeUI instance.
	 */
	private static HashMap<String, Dialog> _spinners = new HashMap<String, Dialog>();

	/**
	 * Show an AlertDialog
	 * Result will be sent as AlertViewDidDismiss to the DorrinexLibrary_NativeUI game object
	 * @param _title String for title
	 * @param _description String for description
	 * @param _buttonLabel String for button label
	 */
	public void showAlertDialog(final String _title, final String _description, final String _buttonLabel) {
		// Dialogs must be built on the UI thread, while calls from Unity arrive on another thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){

				AlertDialog.Builder builder  = new AlertDialog.Builder(UnityPlayer.currentActivity);
				builder.setMessage(_description)
				       .setTitle(_title)
				       .setNeutralButton(_buttonLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The dialog cannot be cancelled, so this button is the only way it
							// closes and the message is always sent.
							UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "AlertViewDidDismiss", "");

						}
					})
				       .setCancelable(false)
					   .show();
			}
		});
	}

	/**
	 * Show a ConfirmDialog
	 * Result will be sent as ConfirmViewDidConfirm / ConfirmViewDidCancel to the DorrinexLibrary_NativeUI game object
	 * @param _title String for title
	 * @param _description String for description
	 * @param _buttonConfirmLabel String for Confirm button label
	 * @param _buttonCancelLabel String for Cancel button label
	 */
	public void showConfirmDialog(final String _title, final String _description, final String _buttonConfirmLabel, final String _buttonCancelLabel) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				new AlertDialog.Builder(UnityPlayer.currentActivity)
			       .setTitle(_title)
			       .setMessage(_description)
			       .setPositiveButton(_buttonConfirmLabel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {

			        	   // Exactly one of the two callbacks fires, since back and outside taps
			        	   // are disabled.
			        	   UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "ConfirmViewDidConfirm", "");
			           }
			       })
			       .setNegativeButton(_buttonCancelLabel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {

			        	   UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "ConfirmViewDidCancel", "");
			           }
			       })
			       .setCancelable(false)
				   .show();
			}
		});
	}
	
	/**
	 * Show the spinner dialog
	 * @param _spinnerId Id of the spinner to show - to be hidden with NativeUI.hideSpinner()
	 */
	public void showSpinner(final String _spinnerId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				
				// add a ProgressBar
				ProgressBar pbar = new ProgressBar(UnityPlayer.currentActivity);
				// The alpha byte here is zero, so this colour is fully transparent rather than
				// white.
				pbar.setBackgroundColor(0xffffff);			
				pbar.setPadding(5,5,5,5);
				
				// create a new dialog
				final Dialog spinner = new Dialog(UnityPlayer.currentActivity);
				spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				spinner.setContentView(pbar);
				spinner.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				spinner.setCancelable(false);
				spinner.setCanceledOnTouchOutside(false);
				Window window = spinner.getWindow();
				// let touches outside the spinner reach the windows behind it
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				
				// A second call with the same id replaces the earlier spinner, which is hidden.
				Dialog shownSpinner = NativeUI._spinners.put(_spinnerId, spinner);
				if (shownSpinner != null)
					shownSpinner.dismiss();
				spinner.show();
			}
		});
	}

	/**
	 * Hide the spinner identified by the given id if it's shown
	 * @param _spinnerId Id of the spinner to hide
	 */
	public void hideSpinner(final String _spinnerId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				// Runs on the UI thread like showSpinner, so the map is only touched from that
				// thread and a hide queued after a show finds its entry.
				Dialog spinner = NativeUI._spinners.get(_spinnerId);
				if (spinner != null) {
					spinner.dismiss();
					// Removing the entry lets the same id be shown again and drops the reference
					// to the dismissed dialog.
					NativeUI._spinners.remove(_spinnerId);
				}
			}
		});			
	}
}
