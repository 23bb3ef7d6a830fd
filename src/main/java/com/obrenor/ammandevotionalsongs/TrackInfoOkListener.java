/*
 * Only clears the activity's showingTrackInfo flag, and since which is ignored, every button does
 * the same.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

/**
 * OK closes the track info dialog.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio75323 audio;

	TrackInfoOkListener(Audio75323 audio) {
		this.audio = audio;
	}

	public void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
