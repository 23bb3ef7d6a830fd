/*
 * Opens the URL on the background thread and asks for inline metadata. It then skips exactly one
 * interval of audio to reach the first metadata block. The result always has five slots, in the
 * order StreamTrackInfoListener reads them, and any slot may be null. An I/O failure or a
 * malformed icy-metaint header gives null instead.
 */
package com.obrenor.ammandevotionalsongs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's ShoutCast (ICY) info: the StreamTitle of its first metadata block, then
 * its icy-name, icy-genre, icy-description and icy-br headers.
 */
public class StreamInfoReader extends TrackInfoReader<String> {
	StreamInfoReader(StreamTrackInfoListener listener) {
		super(listener);
	}

	protected String[] doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			// Without this header the server sends no icy-metaint, so the title stays null.
			connection.setRequestProperty("Icy-MetaData", "1");
			try {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				String metaint = connection.getHeaderField("icy-metaint");
				String title = null;
				if (metaint != null) {
					// The first block follows metaint bytes of audio; a length byte counts its
					// 16-byte units.
					in.readFully(new byte[Integer.parseInt(metaint)]);
					// Example: a length byte of 3 gives a 48-byte block; 0 gives an empty block
					// and no title.
					byte[] block = new byte[in.readUnsignedByte() * 16];
					in.readFully(block);
					String meta = new String(block, "UTF-8");
					int start = meta.indexOf("StreamTitle='");
					// When start is -1 the search runs from the beginning, and the start check
					// below rejects that case.
					int end = meta.indexOf("';", start);
					if (start >= 0 && end >= 0) {
						// Adding 13 skips the marker's own characters, so "StreamTitle='Hymn';"
						// yields "Hymn".
						title = meta.substring(start + 13, end);
					}
				}
				return new String[] { title, connection.getHeaderField("icy-name"),
						connection.getHeaderField("icy-genre"),
						connection.getHeaderField("icy-description"),
						connection.getHeaderField("icy-br") };
			} finally {
				// Runs whether the read succeeds or throws.
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
