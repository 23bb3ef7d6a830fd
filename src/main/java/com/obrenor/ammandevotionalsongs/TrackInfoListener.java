package com.obrenor.ammandevotionalsongs;

public class TrackInfoListener {
	TrackInfoListener(Audio75323 audio, AudioItem item) {
	}
}
