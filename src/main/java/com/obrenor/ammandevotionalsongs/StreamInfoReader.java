package com.obrenor.ammandevotionalsongs;

public class StreamInfoReader extends TrackInfoReader<String> {
	StreamInfoReader(StreamTrackInfoListener listener) {
	}

	protected String[] doInBackground(String... params) {
		return null;
	}
}
