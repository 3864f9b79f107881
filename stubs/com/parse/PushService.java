package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the Parse SDK's push service, written for this project from its callers. Pushes
 * are delivered in process by ParsePush, so there is no service to start.
 */
public class PushService {

	public static void startServiceIfRequired(Context context) {
		Log.i("PushService", "pushes are delivered in process; no service started");
	}

	/** Adds the channel to this installation's channels and saves it. */
	@SuppressWarnings("unchecked")
	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		List<String> channels;
		synchronized (installation) {
			Object saved = installation.fields.get("channels");
			channels = saved == null ? new ArrayList<String>() : new ArrayList<String>((List<String>) saved);
		}
		if (!channels.contains(channel))
			channels.add(channel);
		installation.put("channels", channels);
		installation.saveInBackground();
		// cls is only logged; Parse opens it when this channel's push is tapped.
		Log.i("PushService", "subscribed to channel " + channel + ", whose pushes open " + cls.getName());
	}
}
