package com.obrenor.ammandevotionalsongs;

public class ScrollRestoreRunnable implements Runnable {
	ScrollRestoreRunnable(Audio75323 audio, android.widget.ScrollView scrollView) {
	}

	public void run() {
	}
}
