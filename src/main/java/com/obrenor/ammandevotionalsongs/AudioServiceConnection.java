/*
 * Keeps the screen's audioService and serviceBound fields in step with the binding. On connect it
 * stores the service and hands it the screen's playlist before refreshing the seek bar and
 * buttons. On disconnect it clears both fields and shows the controls as not playing.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio75323 to AudioService: hands the screen's playlist to the service and shows its
 * state, and clears both when the service goes away.
 */
public class AudioServiceConnection implements ServiceConnection {
	private final Audio75323 audio;

	AudioServiceConnection(Audio75323 audio) {
		this.audio = audio;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast needs the binder to be an AudioService.LocalBinder.
		audio.audioService = ((AudioService.LocalBinder) binder).getService();
		audio.serviceBound = true;
		audio.updateServicePlaylist(audio.playlist);
		audio.updateSeekBar();
		audio.updatePlayPauseButtons(audio.audioService.isPlaying());
	}

	public void onServiceDisconnected(ComponentName name) {
		audio.audioService = null;
		audio.serviceBound = false;
		audio.updateSeekBar();
		audio.updatePlayPauseButtons(false);
	}
}
