// Stand-in for Play billing's product-details listener, under the name the code calls.
package com.android.billingclient.api;

import java.util.List;

public interface k {
	void a(e billingResult, List<SkuDetails> skuDetailsList);
}
