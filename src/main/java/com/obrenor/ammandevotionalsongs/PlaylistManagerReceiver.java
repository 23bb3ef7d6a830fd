/*
 * Reacts to each playlist manager broadcast. It installs a loaded or expanded playlist into the
 * activity, asks for expansion when none was loaded, and hides the refresh spinner when expansion
 * ends or fails. LOADED and EXPANDED share the same steps. They first check, against the old
 * playlist, whether the service is playing it, and keep the activity's repeat and shuffle modes.
 * They then swap in the manager's current playlist, refresh the views, and hand the playlist to
 * the service only if it was on the old one.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles Audio75323_PlaylistManager results for the activity; registered in onStart and
 * unregistered in onStop.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio75323 audio;

	public PlaylistManagerReceiver(Audio75323 audio) {
		this.audio = audio;
	}

	public void onReceive(Context context, Intent intent) {

		String action;

		action = intent.getAction();
		if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			Playlist currentPlaylist = null;
			boolean isPlaying;
			// Computed before audio.playlist is replaced, so it compares the service with the old
			// playlist. A service without a playlist also counts.
			isPlaying = ((audio.audioService != null && (audio.audioService
					.getPlaylist() == null || audio.audioService.getPlaylist().isEquivalent(audio.playlist))));

			// Captured before audio.playlist changes, so the new playlist takes on the modes the
			// user already had.
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode shuffleMode = audio.getPlaylistMode();
			currentPlaylist = Audio75323_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null) {

				// The modes saved in preferences override whatever the loaded playlist carried.
				audio.playlist = currentPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(shuffleMode);

				audio.updateServicePlaylist(audio.playlist);
				audio.updateTrackList(audio.getListView());
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());
				// Loaded playlists are saved again here; expansion requests set
				// SAVE_AFTER_EXPANDING instead.
				audio.savePlaylist();

				// Only a service that was on the old playlist, or had none, is switched and
				// refreshed. Playback of another playlist is left alone.
				if (isPlaying) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}

				audio.updateSeekBar();

				// Runs after the swap, so isPlayingThisPlaylist now asks about the newly installed
				// playlist.
				if (audio.audioService != null
						&& audio.isPlayingThisPlaylist()
						&& audio.audioService.getState() == AudioState.Paused) {
					audio.updateSeekBarTickerStart();
				}

			}

		} else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist was loaded, so expand it.
			audio.expandPlaylist();

		} else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			Playlist currentPlaylist = null;

			// Same test as in the LOADED branch, made against the playlist about to be replaced.
			boolean isPlaying = ((audio.audioService != null && (audio.audioService
					.getPlaylist() == null || audio.audioService.getPlaylist().isEquivalent(audio.playlist))));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode shuffleMode = audio.getPlaylistMode();
			currentPlaylist = Audio75323_PlaylistManager
					.getCurrentPlaylist();

			if (currentPlaylist != null) {
				audio.playlist = currentPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(shuffleMode);

				// Unlike LOADED, this branch neither saves the playlist nor updates the seek bar.
				audio.updateServicePlaylist(audio.playlist);
				audio.updateTrackList(audio.getListView());
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());

				if (isPlaying) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}

			}
			// The spinner is hidden even when no playlist came back.
			audio.hideRefreshProgress();

		} else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once saved.

		} else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.ERROR"
				.equals(action)) {

			String status = intent
					.getStringExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.STATUS");
			if (status != null) {
				// STATUS must be a PlaylistStatus name; only ERROR_EXPANDING hides the spinner.
				PlaylistStatus result = PlaylistStatus.valueOf(status);
				// Every other status, such as ERROR_LOADING or ERROR_SAVING, is ignored.
				switch (result) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
