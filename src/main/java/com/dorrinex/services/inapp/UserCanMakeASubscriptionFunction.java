/*
 * Declares only a log tag constant and no methods.
 */
package com.dorrinex.services.inapp;

public class UserCanMakeASubscriptionFunction {
	private static String TAG = "UserSubscription";
}
