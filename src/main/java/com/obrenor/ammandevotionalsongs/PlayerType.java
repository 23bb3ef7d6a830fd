/*
 * STREAM is the only type, and PodcastPreferences falls back to it when nothing is saved.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
	STREAM
}
