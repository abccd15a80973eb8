// Stand-in for the Play billing client, under the name the code calls; the store is not here.
// It connects, answers product details for each id asked, and answers unpaid: a purchase is
// cancelled (1) unless a test's own call to setPays(true) makes the store take payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class a_2 {
	private static boolean sPays = false;
	private static final ArrayDeque<Integer> sAnswers = new ArrayDeque<>();

	private final i mListener;
	private final Map<String, Purchase> mOwned = new LinkedHashMap<>();
	private boolean mReady = false;

	private a_2(i listener) {
		mListener = listener;
	}

	/** For tests only: whether the store takes payment. */
	public static void setPays(boolean pays) {
		sPays = pays;
	}

	/** For tests only: the response codes of the store's next answers, in order (-1: disconnected). */
	public static void answerNext(Integer... responseCodes) {
		sAnswers.addAll(Arrays.asList(responseCodes));
	}

	private static e answer() {
		Integer code = sAnswers.poll();
		return new e(code == null ? 0 : code);
	}

	public static a d(Context context) {
		return new a();
	}

	public static class a {
		private i mListener;

		public a c(i listener) {
			mListener = listener;
			return this;
		}

		/** Pending purchases: always on here. */
		public a b() {
			return this;
		}

		public a_2 a() {
			return new a_2(mListener);
		}
	}

	public void g(c_2 listener) {
		e result = answer();
		mReady = result.a() == 0;
		if (result.a() == -1) {
			listener.a();
		} else {
			listener.b(result);
		}
	}

	public boolean b() {
		return mReady;
	}

	public void e(String skuType, h listener) {
		listener.a(answer(), new ArrayList<>(mOwned.values()));
	}

	public void f(j params, k listener) {
		e result = answer();
		List<SkuDetails> details = new ArrayList<>();
		if (result.a() == 0) {
			for (String id : params.mSkus) {
				details.add(new SkuDetails(id));
			}
		}
		listener.a(result, details);
	}

	public void c(Activity activity, d_2 params) {
		String sku = params.mSkuDetails.b();
		e result = answer();
		if (result.a() == 0 && mOwned.containsKey(sku)) {
			result = new e(7);
		} else if (result.a() == 0 && !sPays) {
			result = new e(1);
		}
		List<Purchase> purchases = null;
		if (result.a() == 0) {
			Purchase purchase = new Purchase(UUID.randomUUID().toString());
			mOwned.put(sku, purchase);
			purchases = Collections.singletonList(purchase);
		}
		mListener.onPurchasesUpdated(result, purchases);
	}

	public void a(f params, g listener) {
		e result = answer();
		if (result.a() == 0 && !mOwned.values().removeIf(p -> p.b().equals(params.mToken))) {
			result = new e(8);
		}
		listener.a(result, params.mToken);
	}
}
