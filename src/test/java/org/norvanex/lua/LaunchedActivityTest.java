package org.norvanex.lua;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.stream.Collectors;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Launches AppActivity as Android does and reads what reached Lua through the LuaBridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedActivityTest {
	static final String APPSFLYER = "AppsFlyer_6.12.2";

	AppActivity activity;

	@Before
	public void launch() {
		// installed from the Play Store, as on a device: AppsFlyer reads the install source
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setInstallSourceInfo("org.norvanex.lua", null, "com.android.vending");
		// Android starts the manifest's providers before the activity; Robolectric leaves that to the test
		Robolectric.buildContentProvider(FacebookInitProvider.class).create();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	static List<String> lua() {
		return logs("LuaBridge");
	}

	/** Waits up to ten seconds for a log of the tag that holds the text, and gives it. */
	static String awaitLog(String tag, String text) throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			for (String msg : logs(tag)) {
				if (msg.contains(text)) {
					return msg;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + tag + " log with " + text + " in " + logs(tag));
	}
}
