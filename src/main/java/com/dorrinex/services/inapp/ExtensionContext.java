/*
 * Holds the static IabHelper that InitFunction sets and the consume and product-query functions
 * read; null means not initialized.
 */
package com.dorrinex.services.inapp;

import android.util.Log;

public class ExtensionContext {
	private static String TAG = "InAppExtensionContext";

	public ExtensionContext()
	{
		Log.d(TAG, "ExtensionContext.create");
	}

	public static IabHelper mHelper;


}
