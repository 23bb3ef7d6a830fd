package com.obrenor.ammandevotionalsongs;

public class AssetInfoReader extends TrackInfoReader<android.content.res.AssetFileDescriptor> {
	AssetInfoReader(TrackInfoListener listener) {
	}

	protected String[] doInBackground(android.content.res.AssetFileDescriptor... params) {
		return null;
	}
}
