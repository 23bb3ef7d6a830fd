package com.obrenor.ammandevotionalsongs;

/**
 * Posted once a second while playing to move the seek bar and the times along.
 */
public class SeekBarUpdater implements Runnable {
	private final Audio75323 audio;

	SeekBarUpdater(Audio75323 audio) {
		this.audio = audio;
	}

	public void run() {
		audio.updateSeekBar();
	}
}
