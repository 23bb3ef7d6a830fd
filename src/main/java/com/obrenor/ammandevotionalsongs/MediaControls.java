/*
 * Only the stop button is wired, and a layout without one is skipped. The activity must implement
 * View.OnClickListener because it is cast to one.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.Activity;
import android.view.View;

/**
 * Wires the music controls that the screen's onCreate leaves alone to the screen's onClick.
 */
public class MediaControls {
	static void setup(Activity activity) {
		View stop = activity.findViewById(R.id.stop);
		if (stop != null) {
			stop.setOnClickListener((View.OnClickListener) activity);
		}
	}
}
