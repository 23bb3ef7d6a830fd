/*
 * Only clears the activity's showingTrackInfo flag, as the OK button does, so the dialog is no
 * longer counted as showing.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog closes it.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio75323 audio;

	TrackInfoCancelListener(Audio75323 audio) {
		this.audio = audio;
	}

	public void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
