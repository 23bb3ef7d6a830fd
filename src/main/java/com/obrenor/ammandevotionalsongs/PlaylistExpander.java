/*
 * Builds a Playlist in one pass from four parallel arrays: entry i of each array makes track i.
 * The chained setters must run before expand, which runs at most once, because any state other
 * than PENDING makes it return null. The volatile state lets another thread cancel. expand checks
 * it between tracks and then returns null without building a playlist.
 */
package com.obrenor.ammandevotionalsongs;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands a playlist from the files, titles, descriptions and track types arrays, one track per
 * index.
 */
public class PlaylistExpander {
	private final String id;
	private final String folder;
	private String ownerClass;
	private PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander(String id, String folder) {
		this.id = id;
		this.folder = folder;
	}

	PlaylistExpander setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	PlaylistExpander setUpdateMode(PlaylistUpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/**
	 * Builds the playlist. Gives null when cancelled, or when the arrays are missing or of unequal
	 * length.
	 */
	Playlist expand() {
		if (state != TaskState.PENDING) {
			return null;
		}
		state = TaskState.RUNNING;
		// Example: three files with three entries in every other array give three tracks. A titles
		// array of two sets ERROR and returns null.
		if (files == null || titles == null || descriptions == null || trackTypes == null
				|| titles.length != files.length || descriptions.length != files.length
				|| trackTypes.length != files.length) {
			state = TaskState.ERROR;
			return null;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Each type string must name an AudioItem.Type constant, because valueOf throws otherwise.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i],
					AudioItem.Type.valueOf(trackTypes[i])));
		}
		// A cancel during the loop keeps state CANCELLED and drops the tracks built so far.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.DONE;
		return new Playlist(id, folder, ownerClass, updateMode, playlistMode, repeatMode, items);
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Sets CANCELLED from any state, even after DONE, so isCancelled turns true and any later
	 * expand returns null.
	 */
	void cancel() {
		state = TaskState.CANCELLED;
	}
}
