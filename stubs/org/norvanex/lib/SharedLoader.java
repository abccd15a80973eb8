// Stand-in for loading the engine's native library, which is not here.
package org.norvanex.lib;

import android.util.Log;

public class SharedLoader {
	public static void load() {
		Log.i("SharedLoader", "engine native library not here: nothing loaded");
	}
}
