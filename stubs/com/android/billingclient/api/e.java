// Stand-in for Play billing's result, under the name the code calls: a() is its response code.
package com.android.billingclient.api;

public class e {
	private final int mResponseCode;

	e(int responseCode) {
		mResponseCode = responseCode;
	}

	public int a() {
		return mResponseCode;
	}
}
