/*
 * Reads the ticker and the time view from the activity on every run, so it always uses the current
 * ones. Each run reposts itself on the ticker's handler after the ticker's interval. The chain
 * ends at the first run that finds the ticker stopped or the view gone.
 */
package com.obrenor.ammandevotionalsongs;

import android.view.View;

/**
 * Blinks the current time while playback is paused: each run toggles it and posts the next run.
 */
public class TimeBlinkRunnable implements Runnable {
	private final Audio75323 audio;

	TimeBlinkRunnable(Audio75323 audio) {
		this.audio = audio;
	}

	public void run() {
		BlinkTimer ticker = audio.progressTicker;
		View time = audio.timeCurrentView;
		if (ticker.running && time != null) {
			time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			ticker.handler.postDelayed(this, ticker.interval);
		}
	}
}
