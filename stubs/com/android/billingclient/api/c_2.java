// Stand-in for Play billing's connection listener, under the name the code calls.
package com.android.billingclient.api;

public interface c_2 {
	void a();

	void b(e billingResult);
}
