package com.obrenor.ammandevotionalsongs;

public class UrlInfoReader extends TrackInfoReader<String> {
	UrlInfoReader(TrackInfoListener listener) {
	}

	protected String[] doInBackground(String... params) {
		return null;
	}
}
