// Stand-in for the support library's permission request, under the name the code calls.
package androidx.core.app;

import android.app.Activity;

public class a_2 {
	public static void j(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
