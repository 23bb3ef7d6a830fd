/*
 * Turns AudioService broadcasts into screen updates. STATE_CHANGED drives the play/pause buttons,
 * the seek-bar ticker, the time text and a list redraw; POSITION_CHANGED moves the seek bar;
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. Each path reads the screen's fields
 * directly and tolerates a missing seekBar, statusText, adapter or service.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Registered in Audio75323.onStart for the service's five broadcast actions, and unregistered in
 * onStop.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

	final Audio75323 audio;

	public AudioServiceReceiver(Audio75323 audio) {
		this.audio = audio;
	}

	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Every broadcast is ignored unless the service is playing this activity's playlist.
		if (audio.isPlayingThisPlaylist()) {
			if ("com.obrenor.ammandevotionalsongs.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent
						.getStringExtra("com.obrenor.ammandevotionalsongs.extra.STATE");
				// The STATE extra must hold an AudioState name; valueOf throws on anything else,
				// including a missing extra.
				switch (AudioState.valueOf(audioState)) {
				case Preparing:
					// The service field is cleared on disconnect, so its text is read only while
					// it is there.
					if (audio.audioService != null) {
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
					}
					// Preparing counts as playing for the buttons, and the position restarts at
					// zero.
					audio.updatePlayPauseButtons(true);
					audio.updateSeekBarTickerStop();
					if (audio.seekBar != null) {
						audio.seekBar.setProgress(0);
					}
					audio.setCurrentTime("0:00");
					break;
				case Stopped:
					// Clear the time display and show the play button.
					audio.resetTimeDisplay();
					audio.updatePlayPauseButtons(false);
					audio.updateSeekBarTickerStop();
					// The title is blanked only when it is not already the no_track placeholder.
					if (audio.statusText != null
							&& !audio.statusText
									.equals(audio.getString(R.string.no_track))) {
						// Blank out the track title if there is one.
						audio.setTrackTitle("");
					}
					break;

				case Playing:
					// Playing refreshes the seek bar from the service.
					audio.updateSeekBar();
					audio.updatePlayPauseButtons(true);
					audio.updateSeekBarTickerStop();
					break;

				case Paused:
					audio.updatePlayPauseButtons(false);
					// Paused starts the ticker; every other handled state stops it.
					audio.updateSeekBarTickerStart();
					break;

				// Never reached, since all four AudioState constants have cases.
				default:
					break;
				}

				// The list is redrawn after any state change so its rows reflect the new state.
				ListAdapter listAdapter = audio.getListAdapter();

				// The adapter may not be set yet; one that is set must be a BaseAdapter for the
				// cast to work.
				if (listAdapter != null) {
					((BaseAdapter) listAdapter).notifyDataSetChanged();
				}

			} else if ("com.obrenor.ammandevotionalsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0 and moves the bar back to the
					// start.
					int newPos = intent.getIntExtra(
							"com.obrenor.ammandevotionalsongs.extra.SEEK_POSITION", 0);
					// The same millisecond value sets the bar's progress and the formatted time
					// text.
					audio.seekBar.setProgress(newPos);
					audio.setCurrentTime(TimeUtils.format(newPos));
				}

			} else if ("com.obrenor.ammandevotionalsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.obrenor.ammandevotionalsongs.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A non-empty one is blanked while the service is
				// stopped, unless the status is already no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = audio.getString(R.string.no_track);
				} else if (audio.audioService != null
						&& audio.audioService.getState() == AudioState.Stopped
						&& audio.statusText != null
						&& !audio.statusText.equals(audio
								.getString(R.string.no_track))) {
					// Blank out the track title if there is one.
					trackTitle = "";
				}

				audio.setTrackTitle(trackTitle);

			} else if ("com.obrenor.ammandevotionalsongs.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.obrenor.ammandevotionalsongs.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.obrenor.ammandevotionalsongs.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (error != null) {
					audio.setTrackTitle(error);
				}
			}

		}
	}
}
