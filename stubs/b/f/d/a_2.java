// Stand-in for the support library's permission check, under the name the code calls.
package b.f.d;

import android.content.Context;

public class a_2 {
	public static int a(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
