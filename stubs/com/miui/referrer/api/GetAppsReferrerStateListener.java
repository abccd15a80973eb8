// Stand-in for the Xiaomi referrer listener type that AppsFlyer's init() links against; no registry serves it.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
