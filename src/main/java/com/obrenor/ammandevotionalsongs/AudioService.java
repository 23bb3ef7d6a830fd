/*
 * Commands arrive either as intents through onStartCommand or as direct calls from clients bound
 * through LocalBinder, and both drive one state kept in state and mirrored to the playlist. A new
 * track goes to Preparing in startTrack, to Playing in onPrepared, and back to Stopped through
 * stop on request, at the end of the list or on any error. The MediaPlayer lives only from
 * startTrack to the next release, so uses of player are guarded by the state or a null check.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer: asset tracks from the playlist's folder in the assets,
 * remote ones from their URL. Every change is broadcast to the screen; at the end of a track it
 * moves on by the playlist's repeat and play modes, or stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	private static final String ACTION = "com.obrenor.ammandevotionalsongs.audio.action.";
	private static final String BROADCAST = "com.obrenor.ammandevotionalsongs.broadcast.";
	private static final String EXTRA = "com.obrenor.ammandevotionalsongs.extra.";

	/**
	 * Hands the service itself to a client in the same process.
	 */
	public class LocalBinder extends Binder {
		AudioService getService() {
			return AudioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private AudioState state = AudioState.Stopped;
	/**
	 * Set when a play request arrives before setPlaylist, and cleared by the next play that finds
	 * a playlist.
	 */
	private boolean pendingStart;
	/**
	 * Set on a transient focus loss while playing, so that regaining focus resumes; cleared
	 * whenever focus comes back.
	 */
	private boolean autoResume;

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			// A missing TRACK_INDEX extra gives -1, which play takes as the current track.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// Pause is ignored while Preparing or Stopped, since the player has not started yet or
			// is gone.
			if (state == AudioState.Playing) {
				player.pause();
				setState(AudioState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(SkipReason.MANUAL)) {
				skipped();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				skipped();
			}
		}
		// START_NOT_STICKY: the system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the given track, or with -1 the current one (with none, the first in play order): the
	 * track already loaded resumes if paused and goes on if playing. Without a playlist the start
	 * waits for one.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			pendingStart = true;
			return;
		}
		pendingStart = false;
		// Example: play(2) with a valid index jumps straight to track 2. play(-1) keeps the
		// current track, or asks moveToNext for one when there is none, and returns silently if
		// that fails.
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		} else if (playlist.getCurrentItem() == null && !playlist.moveToNext(SkipReason.MANUAL)) {
			return;
		}
		// A play request for the same item while Playing or Preparing does nothing, so a repeated
		// request does not restart the track.
		if (state == AudioState.Stopped || !AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
			startTrack();
		} else if (state == AudioState.Paused) {
			player.start();
			setState(AudioState.Playing);
		}
	}

	// Plays the track skipped to; while stopped only the current track moves, and the state is
	// sent again so that the list shows it.
	private void skipped() {
		if (state == AudioState.Stopped) {
			setState(state);
		} else {
			startTrack();
		}
	}

	private void startTrack() {
		// The old player is released before a fresh one is built, so two players never sound at
		// once.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Example: folder songs and URI a.mp3 open the asset songs/a.mp3.
				String path = playlist.getFolder() + "/" + currentItem.getUri();
				// The descriptor may be closed as soon as setDataSource returns, so
				// try-with-resources closes it here.
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(currentItem.getUri());
			}
			// Preparing and the new title go out before prepareAsync, so the screen shows the
			// track while it loads; onPrepared finishes the start.
			setState(AudioState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcastNowPlayingText();
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void fail() {
		// Stopping first sends Stopped and a blank now-playing text before the ERROR broadcast, so
		// the error message is the last title the screen sets.
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_playing_track, currentItem.getTitle())));
	}

	private void stop() {
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(AudioState.Stopped);
		broadcastNowPlayingText();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Focus is requested only once the track is ready, and playback starts right after.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.start();
		setState(AudioState.Playing);
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		// moveToNext gets COMPLETED here and MANUAL on skips; when the playlist cannot move on,
		// the service stops.
		if (playlist != null && playlist.moveToNext(SkipReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// A transient loss pauses and marks the track for resuming; a permanent one pauses for good.
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == AudioState.Paused) {
				player.start();
				setState(AudioState.Playing);
			}
			autoResume = false;
		} else if (state == AudioState.Playing) {
			player.pause();
			setState(AudioState.Paused);
			// Example: AUDIOFOCUS_LOSS_TRANSIENT or LOSS_TRANSIENT_CAN_DUCK pause with autoResume
			// true, and the later AUDIOFOCUS_GAIN resumes. AUDIOFOCUS_LOSS pauses with autoResume
			// false, so the later gain only clears the flag.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	/**
	 * Always broadcasts, even when the state is unchanged, which refresh and skipped rely on to
	 * resend it; PLAYER_TYPE is always 0.
	 */
	private void setState(AudioState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				getNowPlayingText()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	// The title of the track being played, or "" when stopped.
	String getNowPlayingText() {
		return state == AudioState.Stopped || currentItem == null ? "" : currentItem.getTitle();
	}

	AudioState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only stores the playlist; a pending start is not begun here, and callers can check it with
	 * isPendingStart.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	// Broadcasts the state and the now playing text again.
	void refresh() {
		setState(state);
		broadcastNowPlayingText();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	void setPosition(int millis) {
		// Seeks are ignored while Preparing or Stopped.
		if (hasTrack()) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	int getPosition() {
		// -1 stands for no loaded track, and getDuration uses the same value.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	// A track is loaded and playing or paused.
	boolean hasTrack() {
		return player != null && (state == AudioState.Playing || state == AudioState.Paused);
	}

	boolean isPlaying() {
		return state == AudioState.Playing;
	}

	// A start was asked for before there was a playlist to play.
	boolean isPendingStart() {
		return pendingStart;
	}

	boolean isInactive() {
		return state == AudioState.Stopped;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}
}
