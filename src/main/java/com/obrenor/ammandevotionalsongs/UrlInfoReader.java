/*
 * The URL comes in params[0], and the two-argument setDataSource takes request headers, here none.
 * A RuntimeException from the retriever, such as a rejected source, or an IOException becomes
 * null, the failed-read result.
 */
package com.obrenor.ammandevotionalsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year from its URL.
 */
public class UrlInfoReader extends TrackInfoReader<String> {
	UrlInfoReader(TrackInfoListener listener) {
		super(listener);
	}

	protected String[] doInBackground(String... params) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException | IOException e) {
			return null;
		}
	}
}
