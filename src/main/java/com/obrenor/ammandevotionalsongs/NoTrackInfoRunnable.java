/*
 * Keeps the activity so the dismissal can run later as a Runnable. It only dismisses the
 * getting-track-info dialog, by its id.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Closes the track info progress dialog when there is no track to read.
 */
public class NoTrackInfoRunnable implements Runnable {
	final Audio75323 audio;

	NoTrackInfoRunnable(Audio75323 audio) {
		this.audio = audio;
	}

	public void run() {
		audio.dismissDialog(Audio75323.DIALOG_GETTING_TRACK_INFO);
	}
}
