/*
 * Reads a bundled asset track's tags off the main thread by pointing a MediaMetadataRetriever at
 * the asset's slice of the package file; any failure, including closing the descriptor, gives a
 * null result.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title, artist, album and year from its file descriptor, which it closes.
 */
public class AssetInfoReader extends TrackInfoReader<AssetFileDescriptor> {
	AssetInfoReader(TrackInfoListener listener) {
		super(listener);
	}

	protected String[] doInBackground(AssetFileDescriptor... params) {
		// At least one descriptor is needed, and only the first is read.
		AssetFileDescriptor afd = params[0];
		try {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				return read(retriever);
			} finally {
				afd.close();
			}
		} catch (RuntimeException | IOException e) {
			return null;
		}
	}
}
