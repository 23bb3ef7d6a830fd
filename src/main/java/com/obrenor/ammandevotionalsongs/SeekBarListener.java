/*
 * While dragging, only the time label changes. The seek happens once, on release, and only when
 * this activity's playlist is the one playing; otherwise the drag just moves the bar.
 */
package com.obrenor.ammandevotionalsongs;

import android.widget.SeekBar;

/**
 * Shows the time under the user's finger while dragging, and seeks when the user lets go.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio75323 audio;

	SeekBarListener(Audio75323 audio) {
		this.audio = audio;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			audio.setCurrentTime(TimeUtils.format(progress));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (audio.isPlayingThisPlaylist()) {
			audio.audioService.setPosition(seekBar.getProgress());
		}
	}
}
