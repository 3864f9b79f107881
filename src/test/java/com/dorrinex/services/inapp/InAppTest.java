/*
 * Runs UnityBindings' in-app purchase calls against PlayStoreStandIn, bound in process, and checks
 * the results sent to Unity. Each test drops any helper left in ExtensionContext, then builds a
 * fresh activity and a store offering gems_100 and the vip subscription. initialize reaches the
 * store only once initializeWithTheStoreBound has registered it for the billing bind intent.
 */
package com.dorrinex.services.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.dorrinex.Unity;
import com.dorrinex.library.DorrinexActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {

	private static final String TO = "DorrinexLibrary_InAppPurchase.";
	/** Not a key of the store's: no signature holds against it. */
	private static final String PUBLIC_KEY = "the game's Play public key";
	/**
	 * Purchase data whose purchaseToken, token-1, is what consume hands to the store.
	 */
	private static final String GEMS = "{\"orderId\":\"GPA.1234\",\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}";

	private final UnityBindings bindings = new UnityBindings();
	private Activity activity;
	private PlayStoreStandIn store;

	@Before
	public void launch() throws Exception {
		// mHelper is static, so without disposing it here a helper from an earlier test would
		// carry over.
		if (ExtensionContext.mHelper != null)
			ExtensionContext.mHelper.dispose();
		ExtensionContext.mHelper = null;
		activity = Robolectric.buildActivity(DorrinexActivity.class).setup().get();
		store = new PlayStoreStandIn(activity, "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"0.99 EUR\"}",
				"{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"4.99 EUR\"}");
	}

	private void initializeWithTheStoreBound() throws Exception {
		// Maps the billing bind intent to the store, so bindService connects to it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStoreStandIn"), store);
		bindings.initialize(PUBLIC_KEY, true);
		Unity.await(1, "InitializeCallback");
	}

	@Test
	public void initializeSucceedsWithTheStoreBoundAndFailsWithNone() throws Exception {
		bindings.initialize(PUBLIC_KEY, false);
		// With no store registered, initialize fails and a products load then fails because the
		// helper is not set up.
		assertEquals(List.of(TO + "InitializeCallback(INITIALIZATION_ERROR)"), Unity.await(1, "InitializeCallback"));
		bindings.getProductsInformations(new String[] { "gems_100" }, new String[0]);
		assertTrue(Unity.await(1, "ProductsLoadFailed").get(0).contains("IAB helper is not set up"));

		initializeWithTheStoreBound();
		// Third message, after the error and the failed products load.
		assertEquals(TO + "InitializeCallback(INITIALIZATION_SUCCESSFUL)", Unity.messages().get(2));
	}

	@Test
	public void productsLoadAfterInitializeAndOwnedPurchasesFailingTheKeyAreNotReplayed() throws Exception {
		bindings.getProductsInformations(new String[] { "gems_100" }, new String[0]);
		// Before any initialize, the helper is null.
		assertEquals(List.of(TO + "ProductsLoadFailed(Helper not initialized)"), Unity.messages());

		// Owned with a signature that does not verify against PUBLIC_KEY; the final check shows it
		// is never reported as a purchase.
		store.own("inapp", GEMS, "c2lnbmVkIGJ5IG5vYm9keQ==");
		initializeWithTheStoreBound();
		bindings.getProductsInformations(new String[] { "gems_100", "coins" }, new String[] { "vip" });
		// The unknown coins id is left out, and the details come as one JSON array, inapp then
		// subs.
		assertEquals(List.of(TO + "ProductsLoadSucceeded([{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"0.99 EUR\"},"
				+ "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"4.99 EUR\"}])"), Unity.await(1, "ProductsLoadSucceeded"));
		assertTrue(Unity.messages().stream().noneMatch(message -> message.contains("PurchaseSucceeded")));
	}

	@Test
	public void consumeOfAnOwnedTokenSucceedsOnceAndOfAnUnknownOneFails() throws Exception {
		store.own("inapp", GEMS, "");
		initializeWithTheStoreBound();
		// The first consume removes the owned purchase, so the second finds no token and fails;
		// both name order GPA.1234.
		bindings.consume(GEMS, "");
		assertEquals(List.of(TO + "ConsumeSucceeded(GPA.1234)"), Unity.await(1, "Consume"));
		bindings.consume(GEMS, "");
		assertEquals(TO + "ConsumeFailed(GPA.1234)", Unity.await(2, "Consume").get(1));
	}

	@Test
	public void aBuyIsNotPaidAndASaleComesBackThroughTheActivityToBeRefusedByTheSignatureCheck() throws Exception {
		initializeWithTheStoreBound();
		bindings.purchase("gems_100");
		// With no sale queued the store answers response 1, and the buy fails.
		assertEquals(List.of(TO + "PurchaseFailed(IabResult: Unable to buy item gems_100 (response: 1))"), Unity.await(1, ".PurchaseFailed"));

		store.sellNext(GEMS, "c2lnbmVkIGJ5IG5vYm9keQ==");
		bindings.purchase("gems_100");
		// Unity.idle() lets the purchase reach startIntentSenderForResult, recorded as the last
		// IntentSender request.
		Unity.idle();
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		buy.send();
		Intent storeScreen = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The store screen intent, returned as the result data, carries response 0, the purchase
		// JSON and its signature, and the signature check rejects it.
		shadowOf(activity).receiveResult(storeScreen, Activity.RESULT_OK, storeScreen);
		assertEquals(TO + "PurchaseFailed(IabResult: Signature verification failed for sku gems_100 (response: 6))",
				Unity.await(2, ".PurchaseFailed").get(1));
	}
}
