// Stand-in for Play billing's product-details params, under the name the code calls.
package com.android.billingclient.api;

import java.util.List;

public class j {
	final List<String> mSkus;

	private j(List<String> skus) {
		mSkus = skus;
	}

	public static a_2 c() {
		return new a_2();
	}

	public static class a_2 {
		private List<String> mSkus;

		public a_2 b(List<String> skus) {
			mSkus = skus;
			return this;
		}

		/** The store here sells in-app products alone. */
		public a_2 c(String skuType) {
			return this;
		}

		public j a() {
			return new j(mSkus);
		}
	}
}
