/*
 * Holds an ordered track list with the current index, player state and the two play modes, and
 * moves the current index through the list in play order. The play order is worked out on every
 * navigation call: the stored shuffled array in SHUFFLE mode, otherwise 0 to n-1. The current
 * index is found in it, then stepped forward or back. toJson and the PlaylistCache constructor
 * mirror each other, so a field added to one must be added to the other. The items list passed in
 * is kept as is, not copied.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with its current track, player state and play modes. Relative URIs
 * are asset files in the playlist's folder.
 */
public class Playlist {
	private final String id;
	private final String folder;
	private final String ownerClass;
	private final PlaylistUpdateMode updateMode;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. Every write keeps it either -1 or a valid item index.
	 */
	private int currentIndex = -1;
	private AudioState playerState = AudioState.Stopped;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	/**
	 * Track indexes in shuffled order; null until shuffle() runs.
	 */
	private int[] order;

	Playlist(String id, String folder, String ownerClass, PlaylistUpdateMode updateMode,
			PlaylistMode playlistMode, RepeatMode repeatMode, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.ownerClass = ownerClass;
		this.updateMode = updateMode;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
		this.items = items;
	}

	// Rebuilds a playlist from the JSON that PlaylistCache read from its file.
	Playlist(PlaylistCache cache, Context context, byte flags) {
		// Each mode must be stored by its enum name, since valueOf throws for any other string.
		this(cache.playlist.optString("id"), cache.playlist.optString("folder"),
				cache.playlist.optString("owner"),
				PlaylistUpdateMode.valueOf(cache.playlist.optString("update")),
				PlaylistMode.valueOf(cache.playlist.optString("mode")),
				RepeatMode.valueOf(cache.playlist.optString("repeat")), new ArrayList<AudioItem>());
		JSONObject json = cache.playlist;
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Every element must be an object whose type names an AudioItem.Type constant.
			items.add(new AudioItem(item.optString("uri"), item.optString("title"),
					item.optString("description"), AudioItem.Type.valueOf(item.optString("type"))));
		}
		JSONArray shuffled = json.optJSONArray("order");
		// A saved shuffle order is kept only when its length matches the rebuilt tracks. Otherwise
		// order stays null, and playOrder draws a fresh one in SHUFFLE mode.
		if (shuffled != null && shuffled.length() == items.size()) {
			order = new int[shuffled.length()];
			for (int i = 0; i < order.length; i++) {
				order[i] = shuffled.optInt(i);
			}
		}
		// Goes through setCurrentIndex, so a saved index outside the tracks leaves the current
		// track at -1. For example, a saved 7 with 5 tracks gives -1.
		setCurrentIndex(json.optInt("current", -1));
	}

	/**
	 * Writes the same keys the JSON constructor reads back. The description comes from
	 * getFirstDetail.
	 */
	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("description", item.getFirstDetail()).put("type", item.getType().name()));
		}
		JSONObject json = new JSONObject().put("id", id).put("folder", folder)
				.put("owner", ownerClass).put("update", updateMode.name())
				.put("mode", playlistMode.name()).put("repeat", repeatMode.name())
				.put("current", currentIndex).put("items", array);
		// The order key is written only after a shuffle or a restored order. A playlist that never
		// shuffled omits it.
		if (order != null) {
			JSONArray shuffled = new JSONArray();
			for (int index : order) {
				shuffled.put(index);
			}
			json.put("order", shuffled);
		}
		return json;
	}

	// Whether this app's playlist goes through the playlist manager.
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	String getId() {
		return id;
	}

	String getOwnerClass() {
		return ownerClass;
	}

	PlaylistUpdateMode getUpdateMode() {
		return updateMode;
	}

	String getFolder() {
		return folder;
	}

	int size() {
		return items.size();
	}

	/**
	 * Ids alone decide equivalence, even when the tracks differ. isSameAs asks for the very same
	 * object.
	 */
	boolean isEquivalent(Playlist other) {
		return other != null && id.equals(other.id);
	}

	boolean isSameAs(Playlist other) {
		return this == other;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	// -1 clears the current track; other invalid indexes are ignored.
	void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/**
	 * -1 never counts as current, even while currentIndex itself is -1.
	 */
	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	// Index of this very item, or -1.
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first track whose URI equals the given one, so later duplicates are never found.
	 */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	AudioState getPlayerState() {
		return playerState;
	}

	void setPlayerState(AudioState playerState) {
		this.playerState = playerState;
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	// Draws a new shuffled order for SHUFFLE mode.
	void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// Each call gives a fresh permutation. For example, 3 tracks might become [2, 0, 1].
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	// The indexes in play order: the shuffled order in SHUFFLE mode, else the list's own.
	private int[] playOrder() {
		// The shuffled array is reused across calls, so next and previous walk the same
		// permutation until it is redrawn. A track count change forces a redraw.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Returns the position of a track index within the play order. It gives -1 when the index is
	 * absent, which includes a currentIndex of -1.
	 */
	private static int positionOf(int index, int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and says whether there is one to play. A completed
	 * track stays current in ONE_TRACK mode; the end of the list wraps only in ALL_TRACKS mode.
	 */
	boolean moveToNext(SkipReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a COMPLETED reason repeats the track. Any other reason moves on even in ONE_TRACK
		// mode.
		if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int[] playOrder = playOrder();
		int position = positionOf(currentIndex, playOrder);
		// With no current track the position is -1, so the first track in play order is chosen.
		// Example with order [2, 0, 1]: current 0 is at position 1, so next is 1. Current 1 is at
		// position 2, and 3 is not below 3, so it wraps to 2 in ALL_TRACKS or returns false.
		if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		} else {
			// At the end of the list without ALL_TRACKS, currentIndex is left unchanged.
			return false;
		}
		return true;
	}

	// Moves to the previous track in play order; the start wraps only in ALL_TRACKS mode.
	boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		int position = positionOf(currentIndex, playOrder);
		// Example with order [2, 0, 1]: current 0 is at position 1, so previous is 2. Current 2 is
		// at position 0, so it wraps to 1 in ALL_TRACKS and otherwise returns false.
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (position == -1) {
			currentIndex = playOrder[0];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[playOrder.length - 1];
		} else {
			return false;
		}
		return true;
	}
}
