/*
 * Subclasses supply doInBackground and return either the four-element array from read or null.
 * onPostExecute passes that value unchanged to the one listener given at construction.
 */
package com.obrenor.ammandevotionalsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the track info readers: reads in the background and hands the result to its listener,
 * null when the read failed. A cancelled reader hands over nothing.
 */
public abstract class TrackInfoReader<Params> extends BackgroundTask<Params, Void, String[]> {
	private final TrackInfoListener listener;

	TrackInfoReader(TrackInfoListener listener) {
		this.listener = listener;
	}

	protected void onPostExecute(String[] info) {
		listener.onTrackInfo(info);
	}

	// Title, artist, album and year of the retriever's source; the retriever is released after.
	static String[] read(MediaMetadataRetriever retriever) throws IOException {
		try {
			// Keys the source lacks come back null, so a successful read can still hold null
			// fields.
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} finally {
			// In finally, so the retriever is released even when an extraction throws and cannot
			// be used afterwards.
			retriever.release();
		}
	}
}
