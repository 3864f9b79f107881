package com.dorrinex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the Unity stand-in was sent, read from Robolectric's log. */
public final class Unity {

	/**
	 * Every "Unity" log entry since the test began, not only new ones.
	 */
	public static List<String> messages() {
		idle();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work and the main looper run until count messages hold text (5 s at most). */
	public static List<String> await(int count, String text) throws InterruptedException {
		// At most 100 × 50 ms = 5 s, then an AssertionError listing all messages. Each pass idles
		// the main looper through messages().
		for (int i = 0; i < 100; i++) {
			List<String> found = new ArrayList<String>();
			for (String message : messages())
				if (message.contains(text))
					found.add(message);
			if (found.size() >= count)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + count + " Unity messages with " + text + " in " + messages());
	}
}
