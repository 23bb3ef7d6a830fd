package com.obrenor.ammandevotionalsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics layer that the screen reports its life cycle to. That layer is
 * not part of this project, so every hook here does nothing.
 */
public class ActivityEvents {
	static void attachLayout(Activity activity, LinearLayout layout) {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onRestart() {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
