// Stand-in for Play billing's owned-purchases listener, under the name the code calls.
package com.android.billingclient.api;

import java.util.List;

public interface h {
	void a(e billingResult, List<Purchase> purchases);
}
