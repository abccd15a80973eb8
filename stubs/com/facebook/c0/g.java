// Stand-in for Facebook's app-events logger (an ad service, not here): events are logged, tag FacebookAppEvents.
package com.facebook.c0;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class g {
	private static final String TAG = "FacebookAppEvents";
	private final String mPackageName;

	private g(Context context) {
		mPackageName = context.getPackageName();
	}

	public static void a(Application application) {
		Log.i(TAG, "app events activated for " + application.getPackageName());
	}

	public static g j(Context context) {
		return new g(context);
	}

	public void h(String eventName, Bundle parameters) {
		Log.i(TAG, mPackageName + " " + eventName + " " + parameters);
	}

	public void i(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		Log.i(TAG, mPackageName + " fb_mobile_purchase " + purchaseAmount + " " + currency + " " + parameters);
	}
}
