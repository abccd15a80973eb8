// Stand-in for Play billing's consume listener, under the name the code calls.
package com.android.billingclient.api;

public interface g {
	void a(e billingResult, String purchaseToken);
}
