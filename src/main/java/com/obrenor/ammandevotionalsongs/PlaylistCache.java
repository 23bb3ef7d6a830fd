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
 * The one-letter members are the ones Audio75323_PlaylistManager calls.
 */
public class PlaylistCache {
	/**
	 * State of the read or write.
	 */
	volatile TaskState k = TaskState.PENDING;
	/**
	 * Time the playlist was saved, in milliseconds.
	 */
	long a;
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
	void a(Context context, String filename) throws IOException {
		k = TaskState.RUNNING;
		try (InputStream input = context.openFileInput(filename)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1 && !a();) {
				text.write(buffer, 0, n);
			}
			if (!a()) {
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				a = json.getLong("saved");
				playlist = json.getJSONObject("playlist");
				k = TaskState.DONE;
			}
		} catch (IOException | JSONException e) {
			k = TaskState.ERROR;
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	// Writes the time and the playlist.
	void a(DataOutputStream output) throws IOException {
		a = System.currentTimeMillis();
		try {
			output.write(new JSONObject().put("saved", a).put("playlist", source.toJson()).toString()
					.getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// Cancelled?
	boolean a() {
		return k == TaskState.CANCELLED;
	}
}
