/*
 * removeCallbacks runs before updateSeekBar, which posts the next run, so the chain continues with
 * a single pending copy. Without a seek bar nothing is removed.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Posted once a second while playing to move the seek bar and the times along; each run drops the
 * other copies that repeated updateSeekBar calls posted, so one chain is left.
 */
public class SeekBarUpdater implements Runnable {
	private final Audio75323 audio;

	SeekBarUpdater(Audio75323 audio) {
		this.audio = audio;
	}

	public void run() {
		if (audio.seekBar != null) {
			audio.seekBar.removeCallbacks(this);
		}
		audio.updateSeekBar();
	}
}
