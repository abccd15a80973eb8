// Stand-in for Play billing's billing-flow params, under the name the code calls.
package com.android.billingclient.api;

public class d_2 {
	final SkuDetails mSkuDetails;

	private d_2(SkuDetails skuDetails) {
		mSkuDetails = skuDetails;
	}

	public static a_2 b() {
		return new a_2();
	}

	public static class a_2 {
		private SkuDetails mSkuDetails;

		public a_2 b(SkuDetails skuDetails) {
			mSkuDetails = skuDetails;
			return this;
		}

		public d_2 a() {
			return new d_2(mSkuDetails);
		}
	}
}
