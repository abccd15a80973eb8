// Stand-in for Play billing's consume params, under the name the code calls.
package com.android.billingclient.api;

public class f {
	final String mToken;

	private f(String token) {
		mToken = token;
	}

	public static a_2 b() {
		return new a_2();
	}

	public static class a_2 {
		private String mToken;

		public a_2 b(String purchaseToken) {
			mToken = purchaseToken;
			return this;
		}

		public f a() {
			return new f(mToken);
		}
	}
}
