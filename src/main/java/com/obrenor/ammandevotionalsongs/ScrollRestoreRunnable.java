/*
 * trackInfoScrollY is read when the runnable runs, not when it is built, so the latest saved
 * position is used. Only vertical scroll is restored, and x stays 0.
 */
package com.obrenor.ammandevotionalsongs;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to its saved position once it is laid out.
 */
public class ScrollRestoreRunnable implements Runnable {
	private final Audio75323 audio;
	private final ScrollView scrollView;

	ScrollRestoreRunnable(Audio75323 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	public void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
