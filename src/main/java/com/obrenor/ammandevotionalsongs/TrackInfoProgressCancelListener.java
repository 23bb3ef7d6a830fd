/*
 * Cancels the loader with interruption and drops the reference. The pending item is cleared on
 * every cancel, even when no loader was running.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops the running read, so no track info dialog follows.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio75323 audio;

	TrackInfoProgressCancelListener(Audio75323 audio) {
		this.audio = audio;
	}

	public void onCancel(DialogInterface dialog) {
		if (audio.trackInfoLoader != null) {
			audio.trackInfoLoader.cancel(true);
			audio.trackInfoLoader = null;
		}
		audio.pendingTrackItem = null;
	}
}
