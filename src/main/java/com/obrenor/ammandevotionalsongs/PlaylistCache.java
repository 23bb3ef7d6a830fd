/*
 * Carries one playlist to or from a private app file as a JSON object with "saved" and "playlist"
 * keys. A loading instance fills savedTime and playlist in read, and the Playlist JSON constructor
 * then consumes them. A saving instance serializes its source in write. The volatile state lets
 * another thread cancel a read, which then stops between chunks.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist file in the app's files: JSON text holding the time it was saved and the playlist.
 */
public class PlaylistCache {
	/**
	 * State of the read or write.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Time the playlist was saved, in milliseconds.
	 */
	long savedTime;
	/**
	 * The playlist as read from the file; the Playlist constructor rebuilds it from here.
	 */
	JSONObject playlist;
	private final Playlist source;

	// For loading.
	PlaylistCache() {
		this.source = null;
	}

	// For saving the given playlist.
	PlaylistCache(Playlist source) {
		this.source = source;
	}

	// Reads the file; FileNotFoundException when there is none.
	void read(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try (InputStream input = context.openFileInput(filename)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Cancellation is checked after each read and before its chunk is kept, so a cancelled
			// read copies nothing more.
			for (int n; (n = input.read(buffer)) != -1 && !isCancelled();) {
				text.write(buffer, 0, n);
			}
			// A cancelled read returns without error, leaves state CANCELLED, and leaves savedTime
			// and playlist unset.
			if (!isCancelled()) {
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				savedTime = json.getLong("saved");
				playlist = json.getJSONObject("playlist");
				state = TaskState.DONE;
			}
		} catch (IOException | JSONException e) {
			state = TaskState.ERROR;
			// JSON errors are wrapped in IOException so callers handle a single exception type.
			// State is ERROR in both cases.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	// Writes the time and the playlist.
	void write(DataOutputStream output) throws IOException {
		// Must only be called on an instance built with a source. savedTime is set even if
		// serialization then fails, and the stream is not closed here.
		savedTime = System.currentTimeMillis();
		try {
			output.write(new JSONObject().put("saved", savedTime).put("playlist", source.toJson()).toString()
					.getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
