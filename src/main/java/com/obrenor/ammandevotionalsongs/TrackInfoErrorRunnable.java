package com.obrenor.ammandevotionalsongs;

public class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio75323 audio, AudioItem item) {
	}

	public void run() {
	}
}
