/*
 * Runs the base run first, then a long toast on the activity. TrackInfoListener calls it directly
 * rather than posting it.
 */
package com.obrenor.ammandevotionalsongs;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and says that the track's info could not be read.
 */
public class TrackInfoErrorRunnable extends NoTrackInfoRunnable {
	TrackInfoErrorRunnable(Audio75323 audio, AudioItem item) {
		super(audio);
	}

	public void run() {
		super.run();
		Toast.makeText(audio, R.string.track_info_error, Toast.LENGTH_LONG).show();
	}
}
