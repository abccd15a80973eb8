/*
 * Turns the device's build properties plus its ANDROID_ID setting into one stable identifier
 * string.
 */
package org.norvanex.lua;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// 设备唯一标识: 由设备自身属性生成, 同一设备始终相同
public class DUID {
	public static String getDUID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String properties = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
				+ Build.MODEL + Build.PRODUCT + androidId;
		// nameUUIDFromBytes gives an MD5-based version 3 UUID, so the same property text always
		// yields the same string.
		return UUID.nameUUIDFromBytes(properties.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
