package com.dorrinex.services.inapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * What a query of the billing service found: the details of the asked products and the owned
 * purchases whose signature holds.
 */
public class Inventory {
	/**
	 * Package-private so IabHelper can fill them directly.
	 */
	final JSONArray mDetails = new JSONArray();
	final List<Purchase> mPurchases = new ArrayList<Purchase>();

	/** The products' details, as a JSON array of the store's details objects. */
	public String getDetails() {
		return mDetails.toString();
	}

	public List<Purchase> getAllPurchases() {
		// A copy, so callers cannot change the inventory's list.
		return new ArrayList<Purchase>(mPurchases);
	}
}
