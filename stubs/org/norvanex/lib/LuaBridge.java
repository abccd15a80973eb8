// Stand-in for the engine's Lua bridge; the Lua VM is not here, so each call is logged (tag LuaBridge).
package org.norvanex.lib;

import android.util.Log;

public class LuaBridge {
	private static final String TAG = "LuaBridge";

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "call " + luaFunctionId + " " + value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "release " + luaFunctionId);
	}
}
