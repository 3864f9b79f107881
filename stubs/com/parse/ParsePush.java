package com.parse;

import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Replacement for the Parse SDK's push, written for this project from its callers. The in-process
 * server sends it to each saved installation that the query selects; every installation here is
 * this device's, which receives the push as Parse's push service hands one to an app: a broadcast
 * to this package with the data's "action" as its action and the extras com.parse.Data (the data
 * as JSON text) and com.parse.Channel.
 */
public class ParsePush {

	private ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
	private JSONObject data = new JSONObject();

	public void setQuery(ParseQuery<ParseInstallation> query) {
		this.query = query;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void sendInBackground() {
		int recipients = 0;
		synchronized (ParseInstallation.SAVED) {
			for (Map<String, Object> installation : ParseInstallation.SAVED.values())
				if (query.matches(installation))
					recipients++;
		}
		Parse.log("push sent to " + recipients + " installation(s): " + data);
		Object channel = query.constraints.get("channels");
		// One synchronous broadcast per match; Parse sends through its server instead.
		for (int i = 0; i < recipients; i++) {
			Intent intent = new Intent(data.optString("action", null))
					.setPackage(Parse.applicationContext.getPackageName())
					.putExtra("com.parse.Data", data.toString())
					.putExtra("com.parse.Channel", channel == null ? null : channel.toString());
			Parse.applicationContext.sendBroadcast(intent);
		}
	}
}
