/*
 * Playlist repeats a completed track under ONE_TRACK and wraps at either end of the list under
 * ALL_TRACKS.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * What a playlist does at the end of a track or of the list.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
