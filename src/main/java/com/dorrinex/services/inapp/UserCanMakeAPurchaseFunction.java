/*
 * Declares only a log tag constant and no methods.
 */
package com.dorrinex.services.inapp;

public class UserCanMakeAPurchaseFunction {
	private static String TAG = "UserPurchase";
}
