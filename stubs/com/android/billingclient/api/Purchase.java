// Stand-in for Play billing's purchase: b() is its token.
package com.android.billingclient.api;

public class Purchase {
	private final String mToken;

	Purchase(String token) {
		mToken = token;
	}

	public String b() {
		return mToken;
	}
}
