/*
 * Collects the folder path, owner class and modes through chained setters, with AUTOMATIC,
 * SEQUENTIAL and OFF as defaults. build turns them into a Playlist with no tracks and no current
 * track.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds an empty playlist for a folder of the assets; Audio75323_PlaylistManager's EXPAND fills
 * in its tracks.
 */
public class PlaylistBuilder {
	private String path;
	private String ownerClass;
	private PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	PlaylistBuilder setContext(Context context) {
		return this;
	}

	PlaylistBuilder setUpdateMode(PlaylistUpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	// The id is the last part of the path; the whole path is the folder of the tracks.
	Playlist build() {
		// setPath must have been called first. Example: "songs/morning" gives the id "morning". A
		// path without a slash gives lastIndexOf of -1, so the whole path becomes the id.
		return new Playlist(path.substring(path.lastIndexOf('/') + 1), path, ownerClass, updateMode,
				playlistMode, repeatMode, new ArrayList<AudioItem>());
	}
}
