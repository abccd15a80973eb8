/*
 * Checks what launching AppActivity sets up: its static context, the keep-screen-on window flag, a
 * logger, and an AppsFlyer start report that carries the masked dev key and the device id as imei.
 */
package org.norvanex.lua;

import static org.junit.Assert.*;

import android.content.pm.PackageManager;
import android.view.WindowManager;

import org.junit.Test;

public class AppActivityTest extends LaunchedActivityTest {
	@Test
	public void startsWithScreenOnFacebookLoggerAndAppsFlyerKey() throws Exception {
		assertSame(activity, AppActivity.ctx);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNotNull(AppActivity.logger);

		String key = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("AF_DEV_KEY");
		// Keeps only the first and last characters, so a key "abcd" becomes "a**d".
		String masked = key.charAt(0) + "*".repeat(key.length() - 2) + key.charAt(key.length() - 1);
		String data = awaitLog(APPSFLYER, "\"appsflyerKey\":\"" + masked + "\"");
		assertTrue(data.contains("\"imei\":\"" + AppActivity.getDeviceIDInd() + "\""));
	}
}
