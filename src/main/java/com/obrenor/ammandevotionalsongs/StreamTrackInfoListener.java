package com.obrenor.ammandevotionalsongs;

public class StreamTrackInfoListener extends TrackInfoListener {
	StreamTrackInfoListener(Audio75323 audio, AudioItem item) {
		super(audio, item);
	}
}
