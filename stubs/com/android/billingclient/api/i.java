// Stand-in for Play billing's purchase-updates listener, under the name the code calls.
package com.android.billingclient.api;

import java.util.List;

public interface i {
	void onPurchasesUpdated(e billingResult, List<Purchase> purchases);
}
