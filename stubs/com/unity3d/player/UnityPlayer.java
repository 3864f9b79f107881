package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. It keeps the current
 * activity, and each message meant for a Unity game object is written to the Android log under
 * the tag "Unity" as object.method(text).
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		// Only logs, unlike Unity, which calls that method on the game object.
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
