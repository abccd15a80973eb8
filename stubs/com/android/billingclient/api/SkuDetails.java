// Stand-in for Play billing's product details: b() is the product id.
package com.android.billingclient.api;

public class SkuDetails {
	private final String mSku;

	SkuDetails(String sku) {
		mSku = sku;
	}

	public String b() {
		return mSku;
	}
}
