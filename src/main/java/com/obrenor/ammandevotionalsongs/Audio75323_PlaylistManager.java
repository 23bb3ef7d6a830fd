/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It records progress as a status kept in private SharedPreferences and reports results
 * through broadcasts. LOAD reads a PlaylistCache from a file and keeps it only if it is young
 * enough. EXPAND builds a new playlist from the current one plus four string-array resources and
 * can then save it. SAVE writes the current playlist. All of these share the static
 * currentPlaylist, while CANCEL is handled in onStartCommand on the main thread so it can reach
 * work the worker is already doing.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75323_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing shown here ever clears it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the cache of the latest load or save, so that CANCEL and onDestroy can change its
     * state.
     */
    private volatile PlaylistCache cache;
    /**
     * Holds the expander of the latest EXPAND, so that CANCEL and onDestroy can cancel it; load
     * also checks it when deciding whether it was cancelled.
     */
    private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus, read by onDestroy and placed in error
	 * and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance: LOAD and EXPAND replace it on success, and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read was neither cancelled nor in ERROR and its saved time
	 * falls within maxAgeMillis; otherwise it returns null and sets STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed read leaves the caller's LOADING status in place. For
	 * example, with a max age of 86,400,000 and a file saved 90,000,000 ms ago, the file is STALE
	 * and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist  = null;
		this.cache = new PlaylistCache();
		final long now = System.currentTimeMillis();		
		final PlaylistCache cacheFile = this.cache;
		if (cacheFile != null) {
			try {
				cacheFile.read(this, filename);
				if (cacheFile.isCancelled() || (cacheFile.state == TaskState.ERROR)) {
					; // Cancelled or failed: nothing is loaded
				} else {
					final long ageMillis = (now - this.cache.savedTime);
					// A max age of zero or less accepts any age, while a negative age (a saved
					// time after now) is rejected.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = new Playlist(this.cache, this, (byte) 0);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager", Context.MODE_PRIVATE);		
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
		    String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		    status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistCache built from the playlist into an app-private file, replacing
	 * any earlier file of that name. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or any IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.cache = new PlaylistCache(playlist);
			PlaylistCache file = this.cache;
			try {
				if (file != null) {
					file.state = TaskState.RUNNING;
					DataOutputStream output = null;
					try {
						output = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						file.write(output);
						file.state = TaskState.DONE;
					} catch (IOException e) {
						file.state = TaskState.ERROR;
						throw e;
					} finally {
						// Flush and close run even after a failed write, and close runs even if
						// flush throws; an exception here still reaches the outer catch, so the
						// status ends as ERROR_SAVING even when the cache state is already DONE.
						if (output != null) {
							try {
								output.flush();
							} catch (IOException e) {
								throw e;
							} finally {
								output.close();
							}
						}
					}
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
				}
				// Returning here skips the error path below, which only input checks and caught
				// IOExceptions reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which step failed; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored value, so they report the last status written by any instance,
	 * including one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
    	super.onCreate();
	}
	
	/**
	 * While SAVING, the cache state is left as it is; otherwise a pending or running cache is
	 * marked CANCELLED, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.cache != null) {
				if (this.cache.state == TaskState.PENDING || this.cache.state == TaskState.RUNNING) {
					this.cache.state = TaskState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Audio75323_PlaylistManager() {
        super("Audio75323_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {    	
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.LOAD".equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME");
            	// The default max age is 24*60*60*1000 = 86,400,000 ms, which is one day.
            	final long   maxAgeMillis = intent.getLongExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            	if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation wins over a loaded playlist, and an expander cancelled earlier
	            	// in this instance also makes the load count as cancelled.
	            	if (this.cancelled || (this.cache != null && this.cache.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		this.broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed read.
						broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcastIntent);	            		
	            	}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            } else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.getId();
		            // A missing extra leaves an id of 0, and getStringArray throws
		            // Resources.NotFoundException for that id.
		            int FILES_RES_ID        = intent.getIntExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILES_RES_ID", 0);
		            int TITLES_RES_ID       = intent.getIntExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int TRACK_TYPES_RES_ID  = intent.getIntExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME");
		            // A missing filename is null, which passes this empty check, so savePlaylist
		            // later rejects it and reports ERROR_SAVING.
		            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        	if (!this.cancelled) {
		            	Resources resources = this.getResources();
		            	if (resources != null) {
			            	// The expander takes the id and folder, the owner class and the three
			            	// modes from the current playlist, and its tracks from the four
			            	// resource arrays.
			            	this.expander = new PlaylistExpander(playlist.getId(), playlist.getFolder());
			        		if (this.expander != null) {
			        			String[] files        = resources.getStringArray(FILES_RES_ID);
			        			String[] titles       = resources.getStringArray(TITLES_RES_ID);
			        			String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
			        			String[] trackTypes   = resources.getStringArray(TRACK_TYPES_RES_ID);
			        			expandedPlaylist = expander.setOwnerClass(playlist.getOwnerClass())
														   .setUpdateMode(playlist.getUpdateMode())
														   .setPlaylistMode(playlist.getPlaylistMode())
														   .setRepeatMode(playlist.getRepeatMode())
														   .setTracks(files, titles, descriptions, trackTypes)
														   .expand();
			        		}
		            	}
		        	}        	
		        	// A cancel that arrives during expand discards any result, even a completed
		        	// one.
		        	if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
		        	} else if (expandedPlaylist != null) {
		        		this.setStatus(PlaylistStatus.EXPANDED);
		        		if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							this.sendBroadcast(broadcastIntent);
		        		}
		        		// The save runs after the EXPANDED broadcast, so the status then moves on
		        		// to SAVING and ends as SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			this.savePlaylist(expandedPlaylist, filename);
		        		}
		        	} else {
		        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
		        	}            	
            	} else {
            		// There is no current playlist to expand, so the error broadcast carries
            		// neither a filename nor an id.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            } else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again when its arguments are valid; with invalid ones
            	// the status goes straight on to ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	this.savePlaylist(currentPlaylist, intent.getStringExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME"));            	
            } else if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.CANCEL".equals(action)) {
            	// The cancel already took effect in onStartCommand, so this queued copy has
            	// nothing left to do.
            	;
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so CANCEL flags and cancels work the
     * worker is running instead of waiting behind it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				{
			    	PlaylistCache file = this.cache;
		            if (file != null) {
		            	file.state = TaskState.CANCELLED;
		            }
		            if (this.expander != null) {
		            	this.expander.cancel();
		            }
		            this.stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
