/*
 * Tests AppActivity's billing, install-referrer and analytics calls, reading their results from
 * the LuaBridge log. Billing runs against the a_2 client held in AppActivity's static
 * billingClient field, which freshBilling clears so each test connects anew. answerNext queues
 * response codes that a_2 hands out one per store call, in call order, and it answers 0 once the
 * queue is empty. googlePayInit logs its own call and release first, so purchase results start at
 * index 2.
 */
package org.norvanex.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class ServiceJobsTest extends LaunchedActivityTest {
	/**
	 * Reflection opens the private static field; set and get pass null as the instance.
	 */
	private static Field billingClient() throws NoSuchFieldException {
		Field client = AppActivity.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		return client;
	}

	/** Billing is set up anew in each test, as at a fresh start of the app; the store answers unpaid. */
	@Before
	public void freshBilling() throws Exception {
		// With the field null, the next googlePayInit builds and connects a new client instead of
		// only releasing its callback.
		billingClient().set(null, null);
		a_2.setPays(false);
	}

	/** The purchases the store lists as owned. */
	private static List<Purchase> owned() throws Exception {
		// Asking for owned purchases also takes one answer from the queue, so call this only after
		// a flow has used up its queued codes.
		List<Purchase> owned = new ArrayList<>();
		((a_2) billingClient().get(null)).e("inapp", (result, purchases) -> owned.addAll(purchases));
		return owned;
	}

	@Test
	public void billingSetUpAnswersTrue_ASecondCallOnlyReleases() {
		AppActivity.googlePayInit("key", 31);
		AppActivity.googlePayInit("key", 32);
		assertEquals(List.of("call 31 true", "release 31", "release 32"), lua());
	}

	@Test
	public void billingSetUpAnswersFalseWhenTheStoreFailsOrDisconnects() throws Exception {
		// A failure code makes the connection answer false; -1 makes a_2 report a disconnect
		// instead, which also answers false, and freshBilling in between lets the second init
		// connect again.
		a_2.answerNext(3);
		AppActivity.googlePayInit("key", 33);
		freshBilling();
		a_2.answerNext(-1);
		AppActivity.googlePayInit("key", 34);
		assertEquals(List.of("call 33 false", "release 33", "call 34 false", "release 34"), lua());
	}

	@Test
	public void unpaidPurchaseIsCancelled() {
		AppActivity.googlePayInit("key", 40);
		// The store does not take payment here, so a_2 answers the purchase with 1, and Lua gets
		// 1.
		AppActivity.purchaseGoods("gem", 41);
		assertEquals(List.of("call 41 1", "release 41"), lua().subList(2, 4));
	}

	@Test
	public void paidPurchaseGivesItsTokenAndIsConsumed_AnOwnedOneFirst() throws Exception {
		AppActivity.googlePayInit("key", 40);
		a_2.setPays(true);
		a_2.answerNext(0, 0, 0, 6); // owned purchases, details, purchase, then consuming fails
		AppActivity.purchaseGoods("gem", 42);
		// Consuming failed with 6, so the bought purchase stays owned, and its token is what Lua
		// received.
		List<Purchase> stillOwned = owned();
		assertEquals(1, stillOwned.size());
		assertEquals("call 42 " + stillOwned.get(0).b(), lua().get(2));

		// The queue is now empty, so every step answers 0: the owned purchase is consumed first,
		// then a new one is bought, delivered and consumed.
		AppActivity.purchaseGoods("gem", 43);
		assertTrue(owned().isEmpty());
		String bought = lua().get(4);
		assertTrue(bought, bought.startsWith("call 43 ") && !bought.endsWith(stillOwned.get(0).b()));
	}

	@Test
	public void alreadyOwnedAnswerQueriesThenBuysAgain() throws Exception {
		AppActivity.googlePayInit("key", 40);
		a_2.setPays(true);
		// Answer 7 at the purchase step means already owned; AppActivity then queries and buys
		// again on default 0 answers, and the new purchase ends up consumed.
		a_2.answerNext(0, 0, 7);
		AppActivity.purchaseGoods("gem", 44);
		assertTrue(lua().get(2).startsWith("call 44 "));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void failedDetailsOrPurchaseGive2() {
		AppActivity.googlePayInit("key", 40);
		// Here the details step fails; in the next queue the purchase step fails; both give Lua 2.
		a_2.answerNext(0, 3);
		AppActivity.purchaseGoods("gem", 45);
		a_2.answerNext(0, 0, 6);
		AppActivity.purchaseGoods("gem", 46);
		assertEquals(List.of("call 45 2", "release 45", "call 46 2", "release 46"), lua().subList(2, 6));
	}

	@Test
	public void productInfoAnswersTrueOrFalse() {
		AppActivity.googlePayInit("key", 40);
		AppActivity.queryGoodsInfo("gem", 51);
		a_2.answerNext(3);
		AppActivity.queryGoodsInfo("gem", 52);
		assertEquals(List.of("call 51 true", "release 51", "call 52 false", "release 52"), lua().subList(2, 6));
	}

	@Test
	public void installReferrerIsUnsupportedWithoutThePlayStore() {
		// No Play Store package is installed in this test, so the result is the fixed unsupported
		// JSON.
		AppActivity.getInstallReferrer(61);
		assertEquals(List.of("call 61 {\"state\" : \"unsupported\"}", "release 61"), lua());
	}

	@Test
	public void installReferrerComesFromThePlayStoresService() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.setLongVersionCode(90_000_000);
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.installPackage(store);
		ComponentName service = new ComponentName(store.packageName,
				"com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		// The service and its bind-action filter let the install-referrer lookup find and bind the
		// store's service.
		packageManager.addServiceIfNotPresent(service);
		packageManager.addIntentFilterForService(service,
				new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		Bundle answer = new Bundle();
		answer.putString("install_referrer", "utm_source=norvanex");
		answer.putLong("referrer_click_timestamp_seconds", 100);
		answer.putLong("install_begin_timestamp_seconds", 200);
		// Binding to that component connects to this object, whose method answers every request
		// with the prepared bundle.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service,
				new IGetInstallReferrerService.Stub() {
					@Override
					public Bundle c(Bundle request) {
						return answer;
					}
				});

		AppActivity.getInstallReferrer(62);
		// The service connection is delivered on the main looper, so it has to run before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject json = new JSONObject(lua().get(0).substring("call 62 ".length()));
		assertEquals("success", json.getString("state"));
		assertEquals("utm_source=norvanex", json.getString("referrerUrl"));
		assertEquals(100, json.getLong("referrerClickTime"));
		assertEquals(200, json.getLong("appInstallTime"));
		assertFalse(json.getBoolean("instantExperienceLaunched"));
	}

	@Test
	public void facebookEventsGoThroughTheStartsLogger() throws Exception {
		// Debug mode with APP_EVENTS logging makes the SDK log each created event as JSON between
		// quotes, which the loop below cuts out and parses.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		AppActivity.PushFacebookEvent("1");
		AppActivity.PushFacebookEvent("2");
		List<JSONObject> events = new ArrayList<>();
		for (String log : logs("FacebookSDK.AppEvents")) {
			if (log.startsWith("Created app event '")) {
				events.add(new JSONObject(log.substring("Created app event '".length(), log.length() - 1)));
			}
		}
		// Code "1" maps to a registration event, and "2" to a purchase of 1.0 USD.
		assertEquals("fb_mobile_complete_registration", events.get(0).getString("_eventName"));
		assertEquals("Facebook", events.get(0).getString("fb_registration_method"));
		assertEquals("fb_mobile_purchase", events.get(1).getString("_eventName"));
		assertEquals(1.0, events.get(1).getDouble("_valueToSum"), 0);
		assertEquals("USD", events.get(1).getString("fb_currency"));
	}

	@Test
	public void appsFlyerTakesEachEvent_NoneForJsonThatDoesNotParse() throws Exception {
		AppActivity.PushAppsFlyerEvent("1");
		AppActivity.PushAppsFlyerEvent("2");
		AppActivity.PushAppsFlyerEvent("3");
		AppActivity.PushAppsFlyerCustomEvent("level_up", "{\"level\": 7}");
		AppActivity.PushAppsFlyerCustomEvent("broken_event", "{level");
		for (String event : new String[] {"af_complete_registration", "af_login", "af_purchase", "level_up"}) {
			// Sends are logged asynchronously, so each event is waited for, up to ten seconds.
			awaitLog(APPSFLYER, "sendTrackingWithEvent: " + event);
		}
		// JSON that does not parse is reported under the tag AppsFlyer, and no event named
		// broken_event is sent.
		assertTrue(logs("AppsFlyer").contains("PushAppsFlyerCustomEvent: failed."));
		assertFalse(logs(APPSFLYER).stream().anyMatch(msg -> msg.contains("broken_event")));
	}
}
