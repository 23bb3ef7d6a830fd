/*
 * Overrides only fill, so the base onTrackInfo still dismisses the progress dialog and shows the
 * info dialog. It clears the plain fields first, then sets the title and the ShoutCast text.
 */
package com.obrenor.ammandevotionalsongs;

import android.text.TextUtils;

/**
 * Takes a live stream's info: its StreamTitle as the title, and its name, genre, description and
 * bit rate as the ShoutCast group, one per line.
 */
public class StreamTrackInfoListener extends TrackInfoListener {
	StreamTrackInfoListener(Audio75323 audio, AudioItem item) {
		super(audio, item);
	}

	// info: StreamTitle, icy-name, icy-genre, icy-description, icy-br.
	void fill(String[] info) {
		// An all-null array clears artist, album, year and the ShoutCast text before the fields
		// below are set.
		super.fill(new String[4]);
		audio.trackInfoTitle = info[0];
		StringBuilder shoutcast = new StringBuilder();
		for (int i = 1; i < info.length; i++) {
			if (!TextUtils.isEmpty(info[i])) {
				if (shoutcast.length() > 0) {
					shoutcast.append('\n');
				}
				// Index 4 goes through the bit_rate string, and empty or null entries are skipped,
				// so name "Radio", genre null and bit rate "128" give two lines.
				shoutcast.append(i == 4 ? audio.getString(R.string.bit_rate, info[i]) : info[i]);
			}
		}
		audio.trackInfoShoutcast = shoutcast.toString();
	}
}
