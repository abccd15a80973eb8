// Stand-in for the game engine's Java side; there is no GL thread here, so work runs at once.
package org.norvanex.lib;

public class NorvanexEngine {
	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
