/*
 * Holds the parts of a repeating timer: the runnable, a fixed 500 ms interval, the running flag,
 * and a Handler tied to the Looper of the thread that builds it.
 */
package com.obrenor.ammandevotionalsongs;

import android.os.Handler;

/**
 * Runs its runnable every interval milliseconds on the main thread while running is set.
 */
public class BlinkTimer {
	final Handler handler = new Handler();
	final Runnable runnable;
	final long interval = 500L;
	boolean running;

	BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}
}
