package com.parse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the Parse SDK's installation, written for this project from its callers. This
 * device has one installation; put sets a field locally, and saving stores a copy of its fields
 * in SAVED, the in-process table that stands for the Parse server's installations.
 */
public class ParseInstallation {

	static final Map<String, Map<String, Object>> SAVED = new LinkedHashMap<String, Map<String, Object>>();
	private static ParseInstallation current;

	private final String installationId = UUID.randomUUID().toString();
	final Map<String, Object> fields = new HashMap<String, Object>();

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null)
			current = new ParseInstallation();
		return current;
	}

	public static ParseQuery<ParseInstallation> getQuery() {
		return new ParseQuery<ParseInstallation>();
	}

	public synchronized void put(String key, Object value) {
		fields.put(key, value);
	}

	public synchronized void saveInBackground() {
		synchronized (SAVED) {
			// Stored at once, unlike Parse, which saves to its server in background.
			SAVED.put(installationId, new HashMap<String, Object>(fields));
		}
		Parse.log("installation " + installationId + " saved: " + fields);
	}
}
