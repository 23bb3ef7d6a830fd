/*
 * Reads the type from a private preferences file by its enum name. A saved name matching no
 * PlayerType makes valueOf throw.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.Context;

/**
 * The app's saved playback settings.
 */
public class PodcastPreferences {
	// The saved player type; STREAM when none is saved.
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences(
				"com.obrenor.ammandevotionalsongs.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
