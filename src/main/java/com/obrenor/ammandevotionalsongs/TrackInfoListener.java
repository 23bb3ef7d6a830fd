/*
 * Every reader's result comes through onTrackInfo, and subclasses change only fill. On both paths
 * it first clears the activity's loader and pending item. The info dialog takes its content from
 * the activity's fields, so fill and the description must be set before showDialog.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Takes a reader's result for one track: closes the progress dialog, then shows the track info
 * dialog, or says the read failed.
 */
public class TrackInfoListener {
	final Audio75323 audio;
	private final AudioItem item;

	TrackInfoListener(Audio75323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// info: title, artist, album and year; null when the read failed.
	void onTrackInfo(String[] info) {
		audio.trackInfoLoader = null;
		audio.pendingTrackItem = null;
		if (info == null) {
			new TrackInfoErrorRunnable(audio, item).run();
			return;
		}
		fill(info);
		audio.trackInfoDescription = item.getFirstDetail();
		audio.trackInfoScrollY = 0;
		audio.dismissDialog(Audio75323.DIALOG_GETTING_TRACK_INFO);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio75323.DIALOG_TRACK_INFO);
	}

	void fill(String[] info) {
		audio.trackInfoTitle = info[0];
		audio.trackInfoArtist = info[1];
		audio.trackInfoAlbum = info[2];
		audio.trackInfoYear = info[3];
		// Plain reads have no ShoutCast text; the stream listener sets it after calling this.
		audio.trackInfoShoutcast = null;
	}
}
