package com.obrenor.ammandevotionalsongs;

public class NoTrackInfoRunnable implements Runnable {
	NoTrackInfoRunnable(Audio75323 audio) {
	}

	public void run() {
	}
}
