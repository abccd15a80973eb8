// Stand-in for the game engine's Java activity; the engine's native part (Lua VM, GL renderer) is not here.
package org.norvanex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class NorvanexActivity extends Activity {
	private static Context sContext = null;
	private boolean mEnableVirtualButton = true;

	public static Context getContext() {
		return sContext;
	}

	public void setEnableVirtualButton(boolean value) {
		mEnableVirtualButton = value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		if (!mEnableVirtualButton) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
