/*
 * Decides when to show a "rate this app" dialog in a Unity Android game and records how the user
 * answers it. All state lives in a SharedPreferences file named after the package plus
 * ".appirater": launch and event counts, the last seen version code, first-launch and "later"
 * timestamps, and the dontShow and rateClicked flags. appLaunched updates the counters and calls
 * showRateDialog once the thresholds are met, and significantEvent adds to the event count between
 * launches. showRateDialog moves to the UI thread and builds the dialog, and each button writes
 * its own flag and reports to the Unity object "DorrinexLibrary_RatePopup".
 */
package com.dorrinex.library;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class Appirater  {

	/**
	 * These key strings are what is persisted, so renaming one makes stored values from earlier
	 * runs unreadable.
	 */
	private static final String PREF_EVENT_COUNT = "eventCount";
	private static final String PREF_APP_VERSION_CODE = "versionCode";
	private static final String PREF_LAUNCH_COUNT = "launchCount";
	private static final String PREF_DATE_REMINDER_PRESSED = "dateReminderPressed";
	private static final String PREF_DONT_SHOW = "dontShow";
	private static final String PREF_RATE_CLICKED = "rateClicked";
	private static final String PREF_DATE_FIRST_LAUNCHED = "dateFirstLaunch";
	private String _appTitle;
	private boolean _testMode;
	/**
	 * Launch count, counted since the last version change, that must be reached before any prompt.
	 */
	private int _launchesUntilPrompt;
	/**
	 * Days after the first launch before prompting; appLaunched converts this to milliseconds.
	 */
	private int _daysUntilPrompt;
	/**
	 * Events that can stand in for the day wait, so either condition allows the prompt.
	 */
	private int _eventsUntilPrompt;
	/**
	 * Days to wait after "later" was pressed before prompting again.
	 */
	private int _daysBeforeReminding;
	/**
	 * Used as a format string whose single argument is the package name.
	 */
	private String _marketURL;
	/**
	 * Title, message and rate texts are format strings given the app title; the later and cancel
	 * texts are set as they are.
	 */
	private String _ratePopupTitle;
	private String _ratePopupMessage;
	private String _ratePopupOk;
	private String _ratePopupLater;
	private String _ratePopupCancel;
	
	/**
	 * getIdentifier returns 0 for an unknown name, and the lookup then throws
	 * Resources.NotFoundException, so all twelve resources must exist.
	 */
	public Appirater() {
		// UnityPlayer.currentActivity must already be set when this runs.
		Context context = UnityPlayer.currentActivity;
		this._appTitle = context.getResources().getString(context.getResources().getIdentifier("appirater_app_title", "string", context.getPackageName()));
		this._testMode = context.getResources().getBoolean(context.getResources().getIdentifier("appirater_test_mode", "bool", context.getPackageName()));
		this._launchesUntilPrompt = context.getResources().getInteger(context.getResources().getIdentifier("appirater_launches_until_prompt", "integer", context.getPackageName()));
		this._daysUntilPrompt = context.getResources().getInteger(context.getResources().getIdentifier("appirater_days_until_prompt", "integer", context.getPackageName()));
		this._eventsUntilPrompt = context.getResources().getInteger(context.getResources().getIdentifier("appirater_events_until_prompt", "integer", context.getPackageName()));
		this._daysBeforeReminding = context.getResources().getInteger(context.getResources().getIdentifier("appirater_days_before_reminding", "integer", context.getPackageName()));
		this._marketURL = context.getResources().getString(context.getResources().getIdentifier("appirater_market_url", "string", context.getPackageName()));
		this._ratePopupTitle = context.getString(context.getResources().getIdentifier("ratePopupTitle", "string", context.getPackageName()));
		this._ratePopupMessage = context.getString(context.getResources().getIdentifier("ratePopupMessage", "string", context.getPackageName()));
		this._ratePopupOk = context.getString(context.getResources().getIdentifier("ratePopupOk", "string", context.getPackageName()));
		this._ratePopupLater = context.getString(context.getResources().getIdentifier("ratePopupLater", "string", context.getPackageName()));
		this._ratePopupCancel = context.getString(context.getResources().getIdentifier("ratePopupCancel", "string", context.getPackageName()));
	}
	
	//Properties

	public boolean isTestMode() {
		return _testMode;
	}
	
	public void setTestMode(boolean value) {
		// When true, appLaunched ignores the stored flags and shows the dialog on every call
		// without touching any counter, and significentEvent counts even after the user has rated
		// or declined.
		this._testMode = value;
	}
	
	public void setCustomAlertTitle(String _ratePopupTitle) {
		this._ratePopupTitle = _ratePopupTitle;
	}
	
	public void setCustomAlertMessage(String _ratePopupMessage) {
		this._ratePopupMessage = _ratePopupMessage;
	}
	
	/**
	 * The argument order is cancel, rate, later, which differs from the order of the fields.
	 */
	public void setCustomAlertTexts(String title, String message, String cancelButton, String rateButton, String laterButton) {
		this.setCustomAlertTitle(title);
		this.setCustomAlertMessage(message);
		this._ratePopupOk = rateButton;
		this._ratePopupLater = laterButton;
		this._ratePopupCancel = cancelButton;
	}
	
	//Functions

	public void appLaunched(boolean canPromptForRating) {
		// Reads and writes the same preferences file as the dialog buttons, which is how their
		// dontShow and rateClicked flags stop later prompts.
		Context context = UnityPlayer.currentActivity;

		// Get SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		// Have they checked the "dont check again" checkbox?
		if(!_testMode && (settings.getBoolean(Appirater.PREF_DONT_SHOW, false) || settings.getBoolean(Appirater.PREF_RATE_CLICKED, false)))
			return;

		// Get the editor for the SharedPreferences
		SharedPreferences.Editor editor = settings.edit();

		// Returns before any counter is read or written, so test runs leave the stored state as it
		// was.
		if(_testMode) {
			this.showRateDialog(true);
			return;
		}
		// Get launch counter
		long launch_count = settings.getLong(Appirater.PREF_LAUNCH_COUNT, 0);
		// Get events counter
		long event_count = settings.getLong(Appirater.PREF_EVENT_COUNT, 0);
		// Get date of first launch
		long date_firstLaunch = settings.getLong(Appirater.PREF_DATE_FIRST_LAUNCHED, 0);
		// Get date of last remind
		long date_reminder_pressed = settings.getLong(Appirater.PREF_DATE_REMINDER_PRESSED, 0);

		// Check build version to ensure we only count launches for new builds
		try {

			final PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int currentBuildVersion = packageInfo.versionCode;
			int previousBuildVersion = settings.getInt(Appirater.PREF_APP_VERSION_CODE, 0);

			// A new version code restarts the launch and event counts. A first run also lands
			// here, because the stored default is 0. The first-launch date, the reminder date and
			// both flags are kept.
			if(previousBuildVersion != currentBuildVersion) {
				launch_count = 0;
				event_count = 0;
				editor.putLong(Appirater.PREF_EVENT_COUNT, event_count);
			}

			editor.putInt(Appirater.PREF_APP_VERSION_CODE, currentBuildVersion);
		}
		catch(Exception e) {}
		// Increment the launch counter
		launch_count++;
		// Incremented before the threshold test, so the first launch counts as 1; with
		// _launchesUntilPrompt 3, the third launch is the first one that can prompt.
		editor.putLong(Appirater.PREF_LAUNCH_COUNT, launch_count);

		// Get date of first launch
		if(date_firstLaunch == 0) {
			// Written only once, because any later run reads a nonzero value.
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(Appirater.PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
		}

		// Wait at least n days before opening
		if(launch_count >= this._launchesUntilPrompt) {
			// With false, the launch is still counted and saved but no dialog is shown.
			if(canPromptForRating) {
				// For example, 3 days gives 3*24*60*60 = 259200 as an int, then times 1000L gives
				// 259200000 ms.
				long millisecondsToWait = this._daysUntilPrompt * 24 * 60 * 60 * 1000L;
				// Either enough time since the first launch or enough significant events is
				// sufficient; with 3 days and 5 events, a user reaching 5 events on day one is
				// prompted.
				if(System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait || event_count >= this._eventsUntilPrompt) {
					// A zero reminder date means "later" was never pressed, so there is no extra
					// wait.
					if(date_reminder_pressed == 0) {
						this.showRateDialog(true);
					} else {

						// With _daysBeforeReminding 1, the dialog reappears on the first
						// qualifying launch at least 86400000 ms after "later".
						long remindMillisecondsToWait = this._daysBeforeReminding * 24 * 60 * 60 * 1000L;
						if(System.currentTimeMillis() >= date_reminder_pressed + remindMillisecondsToWait)
							this.showRateDialog(true);
					}
				}
			}
		}

		// Counters are saved even when no dialog appears. The dialog is built on the UI thread, and
		// its buttons commit through an editor of their own when pressed.
		editor.commit();
	}

	/**
	 * Opens the store page and marks the app as rated, using its own editor from the shared
	 * preferences file.
	 */
	@SuppressLint("CommitPrefEdits")
	public void rateApp() {
		Context context = UnityPlayer.currentActivity;

		// Get SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		// Get the editor for the SharedPreferences
		SharedPreferences.Editor editor = settings.edit();
		this.rateApp(editor);
	}


	// Tells Appirater that a significant event has occurred; 
	// the event count is checked on the next launch.
	public void significantEvent() {
		// The new count takes effect on the next appLaunched; apply writes it asynchronously.
		Context context = UnityPlayer.currentActivity;

		// Get SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		// Have they checked the "dont check again" checkbox?
		if(!_testMode && (settings.getBoolean(Appirater.PREF_DONT_SHOW, false) || settings.getBoolean(Appirater.PREF_RATE_CLICKED, false)))
			return;

		// Increment and get eventCount
		long event_count = settings.getLong(Appirater.PREF_EVENT_COUNT, 0) + 1;

		// Save eventCount to preferences
		settings.edit().putLong(Appirater.PREF_EVENT_COUNT, event_count).apply();
	}

    /**
     * The package name fills the URL's format placeholder. A null editor opens the page without
     * recording rateClicked.
     */
    public void rateApp(SharedPreferences.Editor editor) {
        Context context = UnityPlayer.currentActivity;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(this._marketURL, context.getPackageName()))));

        if(editor != null) {
            editor.putBoolean(Appirater.PREF_RATE_CLICKED, true);
            editor.commit();
        }
    }


	/**
	 * The editor is created on the calling thread and captured for the UI thread, and all three
	 * buttons share it.
	 */
	@SuppressLint("CommitPrefEdits")
	public void showRateDialog(final boolean displayRateLaterButton) {
		// Delegate to UI (Main) Thread
		Context context = UnityPlayer.currentActivity;
		// Get SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		// Get the editor for the SharedPreferences
		final SharedPreferences.Editor editor = settings.edit();
		
		Runnable showDialogRunnable = new Runnable() {
			public void run() {
				Appirater.this.showRateDialog(editor, displayRateLaterButton);
			}
		};

		// The Dialog and its views have to be built on the UI thread; if this call already runs
		// there, the runnable runs at once.
		UnityPlayer.currentActivity.runOnUiThread(showDialogRunnable);
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	public void showRateDialog(final SharedPreferences.Editor editor, final boolean displayRateLaterButton) {
		Context context = UnityPlayer.currentActivity;
		String appName = this._appTitle;
		
		final Dialog dialog = new Dialog(context);
		
		// Title: hidden on old releases and on low/medium density screens in landscape
		if ( !Build.VERSION.RELEASE.startsWith("1.")
				&& !Build.VERSION.RELEASE.startsWith("2.0")
				&& !Build.VERSION.RELEASE.startsWith("2.1"))
		{
			// Low and medium density screens lose the title only in landscape, that is when
			// rotation is 90 or 270.
			if(context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
					context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW)
			{
				WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				int rot = windowService.getDefaultDisplay().getRotation();
				if(rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) {
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				} else {
					dialog.setTitle(String.format( this._ratePopupTitle, appName ));
				}
			} else {
				dialog.setTitle(String.format( this._ratePopupTitle, appName ));
			}
		} else {
			// requestWindowFeature only works before content is set, which is why the title choice
			// comes before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Text 
		int layout_id = context.getResources().getIdentifier("appirater", "layout", context.getPackageName()); 
		// Inflated with no parent; the layout must have a LinearLayout root holding the message,
		// rate, rateLater and cancel views, or the casts and setText calls fail.
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(layout_id, null);

		int textview_id = context.getResources().getIdentifier("message", "id", context.getPackageName()); 
		TextView tv = (TextView) linearLayout.findViewById(textview_id);
		// For example, a message "Enjoying %s?" with app title "Puzzle" shows "Enjoying Puzzle?".
		tv.setText(String.format(this._ratePopupMessage, appName));

		// Rate button
		int rate_btn_id = context.getResources().getIdentifier("rate", "id", context.getPackageName()); 
		Button rateButton = (Button) linearLayout.findViewById(rate_btn_id);
		rateButton.setText(String.format(this._ratePopupOk, appName));
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unity is notified before the store opens, and rateApp then sets rateClicked so
				// appLaunched stops prompting.
				UnityPlayer.UnitySendMessage("DorrinexLibrary_RatePopup", "DidOptToRate", "");
				Appirater.this.rateApp(editor);
				dialog.dismiss();
			}
		});

		// Later button
		int rate_later_btn_id = context.getResources().getIdentifier("rateLater", "id", context.getPackageName()); 
		Button rateLaterButton = (Button) linearLayout.findViewById(rate_later_btn_id);
		rateLaterButton.setText(this._ratePopupLater);
		// GONE removes the button from the layout, so it takes no space.
		if(!displayRateLaterButton)
			rateLaterButton.setVisibility(View.GONE);
		rateLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(editor != null) {
					// appLaunched compares this time against _daysBeforeReminding to time the next
					// prompt.
					editor.putLong(Appirater.PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
					editor.commit();
				}
				// Notify the Unity App.
				UnityPlayer.UnitySendMessage("DorrinexLibrary_RatePopup", "DidOptToRemindLater", "");
				dialog.dismiss();
			}
		});
		
		// Cancel button
		int layoutCancel_id = context.getResources().getIdentifier("cancel", "id", context.getPackageName()); 
		Button cancelButton = (Button) linearLayout.findViewById(layoutCancel_id);
		cancelButton.setText(this._ratePopupCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(editor != null) {
					// Once dontShow is set, appLaunched and significantEvent return early unless
					// test mode is on.
					editor.putBoolean(Appirater.PREF_DONT_SHOW, true);
					editor.commit();
				}
				UnityPlayer.UnitySendMessage("DorrinexLibrary_RatePopup", "DidDeclineToRate", "");
				dialog.dismiss();
			}
		});

		dialog.setContentView(linearLayout);
		// Sent just before show, so Unity hears of the alert while it is still opening.
		UnityPlayer.UnitySendMessage("DorrinexLibrary_RatePopup", "DidDisplayAlert", "");
		dialog.show();
	}

}
