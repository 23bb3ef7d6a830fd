package com.obrenor.ammandevotionalsongs;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands a playlist from the files, titles, descriptions and track types arrays, one track per
 * index. The chained setters and the one-letter members are the ones
 * Audio75323_PlaylistManager calls.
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

	// Sets the owner class.
	PlaylistExpander b(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	PlaylistExpander a(PlaylistUpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	PlaylistExpander a(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistExpander a(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander a(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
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
	Playlist e() {
		if (state != TaskState.PENDING) {
			return null;
		}
		state = TaskState.RUNNING;
		if (files == null || titles == null || descriptions == null || trackTypes == null
				|| titles.length != files.length || descriptions.length != files.length
				|| trackTypes.length != files.length) {
			state = TaskState.ERROR;
			return null;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length && !a(); i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i],
					AudioItem.Type.valueOf(trackTypes[i])));
		}
		if (a()) {
			return null;
		}
		state = TaskState.DONE;
		return new Playlist(id, folder, ownerClass, updateMode, playlistMode, repeatMode, items);
	}

	// Cancelled?
	boolean a() {
		return state == TaskState.CANCELLED;
	}

	// Pending?
	boolean b() {
		return state == TaskState.PENDING;
	}

	// Running?
	boolean c() {
		return state == TaskState.RUNNING;
	}

	// Cancels the expansion.
	void d() {
		state = TaskState.CANCELLED;
	}
}
