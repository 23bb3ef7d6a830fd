/*
 * Shows one bundled audio playlist as a list with play, pause, skip, shuffle and repeat controls.
 * It drives a bound AudioService by sending it action intents and reads the service's state back
 * into the seek bar, title and buttons. An expandable playlist is loaded, expanded and saved as a
 * JSON file through Audio75323_PlaylistManager, whose broadcasts arrive through receivers that
 * onStart registers and onStop removes; otherwise the playlist is built directly from its path.
 * Shuffle and repeat choices live in shared preferences and are pushed to both the local playlist
 * and the service's playlist. Context menu actions set ringtones, share, cache or delete tracks,
 * or fetch track info behind a progress dialog, and dialog, refresh and scroll state survive
 * recreation through the saved bundle.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, so every playback control and both mode indicators are
 * dispatched by view id in onClick.
 */
public class Audio75323 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * savePosition writes the first four keys to the activity's private preferences; only
	 * INDEX_KEY and TOP_KEY are read back here, by updateTrackList.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String INDEX_KEY = "listIndex";
	private static final String TOP_KEY = "listTop";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; GETTING_TRACKINFO
	 * holds the pending AudioItem as a Parcelable, not a flag.
	 */
	private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String TRACKINFO_YEAR = "TrackInfoYear";
	private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Stores refreshInProgress, so a spinner that was requested before a menu existed is shown
	 * again once the recreated menu is built.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Read in onRestoreInstanceState rather than onCreate, then applied to the list view in
	 * onResume.
	 */
	private static final String LIST_STATE = "listState";

	private static boolean firstRun = true;
	/**
	 * Static, so all instances share one ThemeSettings; here it only decides whether the action
	 * bar is configured for the classic theme.
	 */
	private static ThemeSettings themeSettings = new ThemeSettings();

	// SharedPreferences keys.
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Both mode keys live in the shared "AudioActivity" preferences file, not the activity's own
	 * getPreferences file that holds scroll positions.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups.
	private static final int CTX_RINGTONE = 1;
	/**
	 * Each constant is a context menu group id: onContextItemSelected chooses the action from the
	 * group and the list row from the item id.
	 */
	private static final int CTX_NOTIFICATION_SOUND = 2;
	private static final int CTX_ALARM_SOUND = 3;
	private static final int CTX_SHARE = 4;
	private static final int CTX_TRACK_INFO = 6;
	private static final int CTX_DOWNLOAD_TRACK = 11;
	private static final int CTX_CACHE_TRACK = 12;
	private static final int CTX_PLAY_CACHED = 13;
	private static final int CTX_PLAY_THIS_TRACK = 14;
	private static final int CTX_START_TRACK = 15;
	private static final int CTX_PAUSE_TRACK = 16;
	private static final int CTX_STOP = 17;
	private static final int CTX_REMOVE_CACHED_TRACK = 18;
	private static final int CTX_DELETE_TRACK = 19;

	/**
	 * Added to a list row position to get a playlist index in the context menu and list click
	 * handlers, and subtracted again when jumping to the current track.
	 */
	private int listOffset;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle; saved in the bundle so onCreate can show it again
	 * before the service reports anything.
	 */
	String statusText;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True means a spinner was asked for while no refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	/**
	 * Vertical scroll of the track info dialog's scroll view; it is captured only while the dialog
	 * is showing and restored through ScrollRestoreRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are filled by the info listeners, shown by onPrepareDialog and saved
	 * across recreation; null or empty hides that field.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Parked list scroll state that onResume applies once and then clears, so later resumes do not
	 * jump back to it.
	 */
	private Parcelable listState;
	/**
	 * Inflated once in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private BackgroundTask trackInfoTask;

	/**
	 * Whether the track info dialog is up; it gates filling that dialog and saving its scroll
	 * offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched; it is saved in the bundle so the fetch can start
	 * again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The reader currently fetching track info; onDestroy cancels it and the asset error path
	 * clears it.
	 */
	TrackInfoReader trackInfoLoader;

	/**
	 * Order matters: the layout and controls are set up first, saved state is restored next, and
	 * only then is the playlist load chosen, because that choice reads the restored track-info
	 * flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBar actionBar;
		boolean isGettingTrackInfo;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the music controls into their stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// A layout without the music_controls stub simply skips inflating the controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it with one from the
			// stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();

			if (stubView != null) {
				// Set the color of the track title text.
				TextView trackTitle = stubView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// parseColor throws IllegalArgumentException on a string it cannot parse;
						// the catch leaves the layout's color in place.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore.
					}
				}

			} else {
				// Hides the stub when inflating returned no view.
				stub.setVisibility(View.GONE);
			}

		}

		// The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
		// without another lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// -1 marks the section as not yet resolved from UiHelper.
		if (sectionIndex == -1) {
			sectionIndex = UiHelper.getSectionIndex(this);
		}

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.configureActionBar(actionBar, false, themeSettings.isTheme(this, "classic"));
			UiHelper.applySection(this, actionBar, sectionIndex);
		}

		ListView lv = getListView();
		// Long-pressing a row raises onCreateContextMenu.
		registerForContextMenu(lv);

		// Load the background image.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageUtils.loadImage(backgroundImage, getResources(),
					R.drawable.audio75323_background_image);
		}

		// Tint the background frosting.
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		// Restores the track info fields and refresh flags; without a bundle every field keeps its
		// default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACKINFO);
			pendingTrackItem = savedInstanceState
					.getParcelable(GETTING_TRACKINFO);
			// A pending item or a dialog that is already showing both count as getting track info.
			isGettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle runs only for a saved non-null title, so the layout's own text is not
			// replaced with null.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			// The restored flag can be overwritten just below when the playlist manager is idle.
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			isGettingTrackInfo = false;
		}

		// Cleared so that updateTrackList does not auto-start track 0 when it is called from this
		// path.
		playlistNeedsRefresh = false;
		// With the manager idle, decide afresh whether the playlist is expandable; expandable
		// playlists are read from the manager's JSON file, the rest are built directly and put in
		// the list at once.
		if (!Audio75323_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Set before the options menu is built so the refresh item is kept.
				needRefreshAction = true;
				// Max age is 0 while track info is shown or being fetched, otherwise one day.
				startPlaylistLoad(showingTrackInfo || isGettingTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {

				// Start loading the playlist from the resource.
				playlist = new PlaylistBuilder(
						this)
						.setPath(
								"Audio75323/playlist_506526_535372_75323")
						.setContext(this).setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
						.build();

				// Put the playlist in the list view.
				updateTrackList(lv);
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start re-asks whether the
			// playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while the manager is still expanding, or records the request when
			// the menu does not exist yet.
			if (Audio75323_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Allow volume keys to change the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ActivityEvents receives the content layout to attach its own views.
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityEvents.attachLayout(this, ll);

		MediaControls.setup(this);

		// Remember the current display rotation.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}

	/**
	 * When true and a playlist and service are both present, updateTrackList may start track 0 and
	 * then clears the flag.
	 */
	boolean playlistNeedsRefresh;

	/**
	 * -1 until onCreate asks UiHelper for the section; it also picks the fallback share title.
	 */
	int sectionIndex = -1;
	/**
	 * One Toast is reused, so a new message replaces the text of the current one.
	 */
	private Toast toast = null;
	AudioService audioService;
	/**
	 * The service and cache connections fill audioService and audioCacheService once bound; both
	 * stay null until then.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(
			this);
	AudioCacheService audioCacheService;

	/**
	 * The activity's own playlist; the service may hold a different but equivalent playlist, which
	 * is why isEquivalent and isSameAs checks recur.
	 */
	Playlist playlist;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBound reflects a live connection, while bindRequested marks a bindService call
	 * already made; together they keep onStart and playTrack from binding twice before onStop
	 * unbinds.
	 */
	boolean audioServiceBound;
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The allow flags decide both which context menu entries are added and whether their handlers
	 * act.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_EULA = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Used to post error and no-info runnables so they run after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	SeekBar seekBar;
	boolean showingPlaylist = false;

	// Build the "listening to" text for a track.
	private String buildTrackLabel(AudioItem audioItem) {
		// Example: title "Om", first detail "Singer", no second detail and third detail "2001"
		// give "Om (Singer, 2001)", with the URI added after a space when showsUri is set; a
		// title-less item falls back to its URI or to "". The label is then put into the
		// listening_to format.
		String label;
		if (audioItem != null) {
			label = audioItem.getTitle();
			if (label != null && label.length() > 0) {
				String first = audioItem.getFirstDetail();
				String second = audioItem.getSecondDetail();
				String third = audioItem.getThirdDetail();
				boolean hasFirst = first != null && first.length() > 0;
				boolean hasSecond = second != null && second.length() > 0;
				boolean hasThird = third != null && third.length() > 0;
				// The parentheses are added only when at least one detail is non-empty, so no
				// empty "()" appears.
				if (hasFirst || hasSecond || hasThird) {
					String details = label + " (";
					if (hasFirst) {
						details = details + first;
						if (hasSecond) {
							details = details + ", " + second;
						}
						if (hasThird) {
							details = details + ", " + third;
						}
					} else if (hasSecond) {
						details = details + second;
						if (hasThird) {
							details = details + ", " + third;
						}
					} else if (hasThird) {
						details = details + third;
					}
					label = details + ")";
				}
				if (audioItem.showsUri()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					label = audioItem.getUri();
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	// Set the indicated track as a ringtone, notification or alarm sound.
	private void setAsRingtone(int trackNumber, int ringtoneType) {
		// The service needs mounted external storage; otherwise a toast naming the ringtone type
		// is shown and nothing is started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				// An out-of-range track number is treated as a missing item and reported with a
				// toast.
				if (playlist.isValidIndex(trackNumber)) {
					audioItem = playlist.getItem(trackNumber);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams cannot be set as a sound.
					if (audioItem.getType().isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices where isPhone is false.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work is handed to SetRingtoneService with the item, playlist folder
						// and type; its RINGTONE_SET and ERROR broadcasts reach
						// SetRingtoneReceiver, which onStart registers.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obrenor.ammandevotionalsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.obrenor.ammandevotionalsongs.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.obrenor.ammandevotionalsongs.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// Get the display name of a ringtone type.
	String getTypeName(int ringtoneType) {
		// Accepts only the three RingtoneManager types; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	// Whether the track with the given URI is in the cache.
	boolean isTrackCached(String uri) {
		// False while the cache service is unbound or for a null or empty URI; otherwise it checks
		// whether a file exists at the path the cache service gives for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Give the service the new playlist, keeping its current track selected.
	void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until a service is bound and a new playlist is given; with no old
		// playlist the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service's playlist is not the same as this activity's, the new list
				// replaces it only if equivalent, and the playing track is located in it.
				if (!oldPlaylist.isSameAs(playlist)) {
					if (!oldPlaylist.isEquivalent(newPlaylist)) {
						return;
					}
					// Example: old index 3 whose item matches the service's current item keeps 3;
					// if it does not match, the current item is looked up in the new list by item
					// and then by URI, and -1 leaves the selection untouched.
					int trackNumber = oldPlaylist.getCurrentIndex();
					if (trackNumber == -1
							|| !AudioItem.isSame(oldPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Try by item, then by URI.
							trackNumber = newPlaylist.indexOf(audioItem);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber)) {
						// Make this the selected track.
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				// The service's player state is copied into the new list whenever an old playlist
				// existed, including when it was the same playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			// refresh runs after setPlaylist so the service acts on the new list.
			audioService.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle the system "Back" button.
	@Override
	public void onBackPressed() {
		// ActivityEvents is told before the default back handling finishes the activity.
		ActivityEvents.onBackPressed(this);

		super.onBackPressed();
	}

	// Handle clicks on the playback controls.
	public void onClick(View view) {
		Intent intent;
		int currentTrackIndex;

		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Without a bound service, tapping play does nothing.
				if (audioService != null) {
					// Play always hands the service this activity's playlist before sending the
					// play action.
					audioService.setPlaylist(playlist);
					audioService.refresh();

					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Index 0 is sent when there is no playlist.
					currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.obrenor.ammandevotionalsongs.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.obrenor.ammandevotionalsongs.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Stop playback.
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);

				}
			} else if (viewId == R.id.prev) {
				// While the service plays an equivalent playlist, the service itself moves back;
				// otherwise only the local current-track marker moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					// Update the list to show the new "current" track marker.
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null) {
						((BaseAdapter) listAdapter).notifyDataSetChanged();
					}
				} else {
					// Reached only when the playlist is null, so the toast is always the
					// no-playlist message.
					String toastText = null;
					if (playlist == null) {
						toastText = getString(R.string.error_no_playlist);
					}
					if (toastText != null) {
						Toast.makeText(this, toastText, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				// Skip to next.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(SkipReason.MANUAL);
					// Update the list to show the new "current" track marker.
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null) {
						((BaseAdapter) listAdapter).notifyDataSetChanged();
					}
				} else {
					String toastText = null;
					if (playlist == null) {
						toastText = getString(R.string.error_no_playlist);
					}
					if (toastText != null) {
						Toast.makeText(this, toastText, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlaylistMode newMode;
				// The indicator toggles between just the two modes, SEQUENTIAL and SHUFFLE.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					newMode = PlaylistMode.SHUFFLE;
					setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
				} else {
					newMode = PlaylistMode.SEQUENTIAL;
					setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode oldMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (oldMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the list row and the group id holds the action; rows are turned into
	 * playlist indexes by adding listOffset.
	 */
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		AudioItem audioItem;
		int selectedItem;
		int trackNumber;

		boolean handled = true;

		switch (menuItem.getItemId()) {
		// An id of -1 is not a row, so it goes straight to the default handling.
		case -1:
			// Allow the super class to handle this.
			handled = super.onContextItemSelected(menuItem);
			break;

		default:
			selectedItem = menuItem.getItemId();
			trackNumber = listOffset + selectedItem;
			switch (menuItem.getGroupId()) {
			case CTX_RINGTONE:
				if (ringtoneAllowed) {
					setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CTX_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setAsRingtone(trackNumber,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CTX_ALARM_SOUND:
				if (alarmAllowed) {
					setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
				}
				break;

			case CTX_SHARE:
				if (shareAllowed) {
					String textToShare;
					Intent sendIntent;

					if (playlist != null) {
						audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							textToShare = buildTrackLabel(audioItem);
							// If the label comes back empty, the share text falls back to the
							// section title in the listening_to format.
							if (textToShare.length() == 0) {
								textToShare = getString(
										R.string.listening_to,
										UiHelper.getSectionTitle(this, sectionIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									textToShare);
						} else {
							String toastText = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, toastText,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						String toastText = getString(R.string.error_no_playlist);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG)
								.show();
						sendIntent = null;
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case CTX_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// matching info reader for pendingTrackItem.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CTX_DOWNLOAD_TRACK:
				if (playlist != null) {
					audioItem = playlist.getItem(trackNumber);
					// Only remote tracks that are not live streams can be downloaded or cached.
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getType().isLive()) {

						if (audioCacheService != null) {
							// The third argument true matches the AUTOPLAY extra true in the
							// fallback intent used when no cache service is bound.
							audioCacheService.downloadItem(
									audioItem.getUri(), false, true);
						} else {
							// Launch the download service directly.
							Intent intent = new Intent(
									"com.obrenor.ammandevotionalsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.obrenor.ammandevotionalsongs.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case CTX_CACHE_TRACK:
				if (playlist != null) {
					audioItem = playlist.getItem(trackNumber);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getType().isLive()) {
						if (audioCacheService != null) {
							// Caching passes false, the same as its fallback AUTOPLAY extra, so
							// the track is stored without playing.
							audioCacheService.downloadItem(
									audioItem.getUri(), false, false);
						} else {
							// Launch the download service directly.
							Intent intent = new Intent(
									"com.obrenor.ammandevotionalsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.obrenor.ammandevotionalsongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CTX_PLAY_CACHED:
				// Playing from the cache needs a bound cache service; there is no intent fallback
				// here.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
						audioCacheService.downloadItem(audioItem.getUri(), false, true);
					}
				}
				break;

			case CTX_PLAY_THIS_TRACK:
				playTrack(trackNumber);
				break;

			case CTX_START_TRACK:
				playTrack(trackNumber);
				break;

			case CTX_PAUSE_TRACK:
				// Pause and stop act only when the row is the current track of a playlist
				// equivalent to the service's; autoresume is turned off before the action is sent.
				if ((audioService != null)
						&& (playlist != null)
						&& (playlist.isEquivalent(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(trackNumber)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case CTX_STOP:
				if ((audioService != null)
						&& (playlist != null)
						&& (playlist.isEquivalent(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(trackNumber)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					// Stop playback.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case CTX_REMOVE_CACHED_TRACK:
				if (audioService != null && playlist != null) {
					boolean updateList = false;

					// For the playing track, the player is first rewound to 0 and then the file is
					// removed from the cache; other tracks are removed only if the cache service
					// is bound.
					if ((playlist.isEquivalent(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(trackNumber)) {
						// If the track is playing, remove it from cache and
						// player.
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.setPosition(0);
						if (audioCacheService != null) {
							audioCacheService.deleteItem(
									playlist.getItem(trackNumber).getUri());
						}
						updateList = true;
					} else if (audioCacheService != null) {
						// Remove it from cache.
						audioCacheService.deleteItem(
								playlist.getItem(trackNumber).getUri());
						updateList = true;
					}

					// The list redraws only when a delete was requested, so any cached-state
					// markers can change.
					if (updateList) {
						ListAdapter listAdapter = getListAdapter();
						if (listAdapter != null) {
							((BaseAdapter) listAdapter).notifyDataSetChanged();
						}
					}
				}
				break;
			case CTX_DELETE_TRACK:
				if (playlist != null) {
					audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
						// Deleting falls back to a DELETE intent to AudioCacheService when no
						// cache service is bound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem
									.getUri());
						} else {
							// Launch the cache service directly.
							Intent intent = new Intent(
									"com.obrenor.ammandevotionalsongs.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.obrenor.ammandevotionalsongs.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
			break;
		}

		return handled;
	}

	// Create our long-click context menu.
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The default menu is built first, then the track entries are added.
		super.onCreateContextMenu(menu, view, menuInfo);

		AudioItem audioItem;
		int trackNumber;

		// Get the track number of the selected item.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu is built only for a row that maps to a valid playlist index; other rows get no
		// entries here.
		trackNumber = acmi.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			audioItem = playlist.getItem(trackNumber);
			if (audioItem == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(audioItem.getTitle());
				// Each entry's item id is the list row, which onContextItemSelected turns back
				// into a track number.
				menu.add(CTX_TRACK_INFO, acmi.position, 0,
						R.string.audio_context_menu_track_info);
			}
			// Ringtone is offered only on devices that isPhone accepts, matching the check in
			// setAsRingtone.
			if (ringtoneAllowed && isPhone()) {
				menu.add(CTX_RINGTONE,
						acmi.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CTX_NOTIFICATION_SOUND,
						acmi.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CTX_ALARM_SOUND,
						acmi.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CTX_SHARE, acmi.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills their contents
	 * each time they are shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_EULA:
			dialog = EulaDialog.create(this);
			break;

		case DIALOG_TRACK_INFO:

			// The inflated view is kept in trackInfoView for later filling and for saving its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog is handled by TrackInfoProgressCancelListener.
			progress.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	// Create an options menu.
	public boolean onCreateOptionsMenu(Menu menu) {
		// The activity's menu is inflated first and the default options menu is appended after the
		// share item is set up.
		MenuInflater inf = getSupportMenuInflater();
		inf.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				ShareActionProvider sap = (ShareActionProvider) shareAction
						.getActionProvider();
				if (sap != null) {
					// The provider keeps its share history in this file; its intent is built from
					// the playback state at menu creation.
					sap.setShareHistoryFileName("share_history.xml"); //$NON-NLS-1$
					// Set the actual share intent.
					Intent shareIntent = createShareIntent();
					sap.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inf.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for expandable playlists; a spinner that was requested
		// earlier is replayed once the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		// ActivityEvents runs before the default teardown.
		ActivityEvents.onDestroy(this);

		super.onDestroy();

		// The info reader is cancelled and references dropped, so a late result has no pending
		// item.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;

		// The background image drawables are detached before the view reference is dropped.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackNumber;

		// The row position plus listOffset gives the track number; negative results are ignored.
		trackNumber = listOffset + position;
		if (trackNumber >= 0) {
			playTrack(trackNumber);
		}

		super.onListItemClick(l, v, position, id);
	}

	// Handle a press on an option menu item.
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// wasHandled false sends the item on to UiHelper and then to the default handler; true
		// reports it as handled here.
		boolean handled = false;
		boolean wasHandled = true;

		int menuItemId = menuItem.getItemId();
		if (menuItemId == R.id.stop) {
			if (audioService != null) {
				// Stop playback.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (menuItemId == R.id.refresh) {
			// The scroll position is saved before expanding replaces the list.
			savePosition();
			expandPlaylist();
		} else if (menuItemId == R.id.share) {
			startActivity(createShareIntent());
		} else if (menuItemId == R.id.shuffle_mode) {
			// Just use the sub-menu.
			wasHandled = false;
		} else if (menuItemId == R.id.shuffle_mode_on) {
			// The shuffle choices apply the mode but still pass the item on, since wasHandled is
			// set to false.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			wasHandled = false;
		} else if (menuItemId == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			wasHandled = false;
		} else if (menuItemId == R.id.repeat_mode) {
			// Just use the sub-menu.
			wasHandled = false;
		} else if (menuItemId == R.id.repeat_mode_off) {
			// Repeat choices apply only when a playlist exists; otherwise they go on to the
			// helper.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				wasHandled = false;
			}
		} else if (menuItemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				wasHandled = false;
			}
		} else if (menuItemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				wasHandled = false;
			}
		} else if (menuItemId == R.id.goto_current_track) {
			// Select the current track's row, or say that there is none.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Going from playlist index back to list row subtracts listOffset.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else {
			// Other options.
			wasHandled = false;
		}
		if (!wasHandled) {
			// Allow the helper to handle this.
			handled = UiHelper.handleMenuItem(this, menuItem);
			if (!handled) {
				// Let the inherited method handle this.
				handled = super.onOptionsItemSelected(menuItem);
			}
		} else {
			handled = true;
		}
		return handled;
	}

	// Save the list position when leaving.
	protected void onPause() {
		// ActivityEvents runs first, then the list position is saved on every pause.
		ActivityEvents.onPause(this);

		super.onPause();
		savePosition();
		// Clears the flag set by onRetainNonConfigurationInstance.
		retainingConfig = false;
	}

	// Prepare the dialog box.
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		View line;
		ScrollView scrolly;

		// Every show of the track info dialog refills it from the trackInfo fields, and every show
		// of the progress dialog starts a new reader.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Put the current track information in the dialog box.
			if ((showingTrackInfo) && trackInfoView != null) {
				// An empty or null title shows the no-title text instead.
				textView = trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Deal with the artist.
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				// Artist, album, year, ShoutCast and description each have a heading, a line and a
				// text view, which are shown or hidden together depending on whether the value is
				// non-empty.
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Deal with the album.
				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Deal with the year.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// If we don't have a year, don't show an empty field.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Deal with the ShoutCast group.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// If we don't have a ShoutCast group, don't show an empty
					// field.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Deal with the description.
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll the text if needed.
						scrolly = trackInfoView.
								findViewById(R.id.scrollview);
						if (scrolly != null) {
							// Posted so the saved scroll offset is applied after the text has been
							// laid out.
							scrolly.post(new ScrollRestoreRunnable(this, scrolly));
						}
					}
				} else {
					// If we don't have a description, don't show an empty field.
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The reader is chosen from the item: StreamInfoReader for live streams,
			// AssetInfoReader for assets and UrlInfoReader for everything else, each feeding a
			// listener that fills the trackInfo fields.
			AudioItem item = pendingTrackItem;
			if (item != null) {

				if (item.getType().isLive()) {
					StreamTrackInfoListener listener = new StreamTrackInfoListener(
							this, item);
					StreamInfoReader task = new StreamInfoReader(listener);
					trackInfoLoader = task;

					task.execute(item.getUri());
				} else {
					TrackInfoListener listener = new TrackInfoListener(
							this, item);
					if (item.isAsset()) {
						AssetInfoReader task = new AssetInfoReader(listener);
						trackInfoLoader = task;

						try {
							String fileName = item.getUri();

							// Asset paths are relative to the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3". A null or empty folder leaves the
							// URI as is. A dialog restored after a configuration change comes
							// before the playlist loads; the manager still holds it then.
							Playlist source = playlist != null ? playlist
									: Audio75323_PlaylistManager.getCurrentPlaylist();
							String folder = source != null ? source.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + '/' + fileName;
							}
							// openFd opens the asset by its relative path; a failure lands in the
							// IOException handler below.
							task.execute(getAssets().openFd(fileName));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// On failure the reader and pending item are cleared, and the error is
							// reported by a posted runnable rather than inline.
							trackInfoLoader = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						UrlInfoReader task = new UrlInfoReader(listener);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, a posted runnable handles the no-info case.
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	// Update menus, checking where appropriate.
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem topItem;
		SubMenu sub;
		MenuItem subItem;
		RepeatMode repeatMode;
		int itemId;

		topItem = menu.findItem(R.id.shuffle_mode);
		if (topItem != null) {
			sub = topItem.getSubMenu();
			if (sub != null) {
				// Checks the sub-menu entry that matches the stored shuffle mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				subItem = sub.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		topItem = menu.findItem(R.id.repeat_mode);
		if (topItem != null) {
			sub = topItem.getSubMenu();
			if (sub != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				// Any other repeat mode checks the off entry.
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				subItem = sub.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to restarts: EXPANDED status expands again and SAVED
		// reloads the file with a one-day max age; other statuses do nothing.
		if (playlistExpandable) {
			ActivityEvents.onRestart();

			PlaylistStatus playlistStatus = Audio75323_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Parked here and applied in onResume.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityEvents.onResume(this);
	}

	// Remember that the configuration is being retained.
	public Object onRetainNonConfigurationInstance() {
		// Records the flag, then uses the default retained object.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	// Save the activity's state.
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state is captured fresh on every save.
		listState = getListView().onSaveInstanceState();

		savedInstanceState.putParcelable(LIST_STATE, listState);

		// The pending item is written only when present, so onCreate reads null otherwise.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACKINFO,
					pendingTrackItem);
		}
		savedInstanceState.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
		// the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACKINFO_SCROLL_Y,
						trackInfoScrollY);
			}

		}
		savedInstanceState.putString(TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACKINFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	protected void onStart() {
		super.onStart();
		ActivityEvents.onStart(this);
		UiHelper.styleActionBar(getSupportActionBar(), sectionIndex);
		// The player type is read from preferences each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only if no connection exists and no bind is already pending; onStop resets both
		// flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obrenor.ammandevotionalsongs.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.obrenor.ammandevotionalsongs.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates AudioService if it is not running.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and guarded by null so a repeated onStart
		// does not register it twice; onStop unregisters and nulls it.
		if (audioServiceReceiver == null) {
			// These actions must match the ones AudioServiceReceiver compares against.
			IntentFilter filter = new IntentFilter(
					"com.obrenor.ammandevotionalsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.obrenor.ammandevotionalsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obrenor.ammandevotionalsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.obrenor.ammandevotionalsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.obrenor.ammandevotionalsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obrenor.ammandevotionalsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obrenor.ammandevotionalsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(
					this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Same rule for PlaylistManagerReceiver, whose PLAYLIST_NOT_LOADED branch
			// starts an expansion.
			IntentFilter filter = new IntentFilter(
					"com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The seek bar is refreshed at the end of each start; it stays disabled until the service
		// is bound and playing this playlist.
		updateSeekBar();
	}

	// Reset the seek bar and the current time display.
	void resetTimeDisplay() {
		// The seek bar is looked up lazily because onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Unbind from the service and unregister the receivers.
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio75323_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Both flags are reset so the next onStart binds again. A bind still waiting for its
		// connection is undone too.
		if (serviceBound || bindRequested) {
			// A bind that is still pending is also undone, so the next onStart can bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next updateSeekBar looks the views up again and sets the title from the
		// service.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshInProgress, so a stopped activity does not replay a spinner.
		hideRefreshProgress();

		ActivityEvents.onStop(this);
	}

	// Whether the device can act as a phone.
	private boolean isPhone() {
		TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE is rejected.
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Set up playing the indicated track.
	void playTrack(final int track) {
		// A song has been clicked, so update the current position.
		if (playlist != null) {
			// The local current index is set even when no service is bound.
			playlist.setCurrentIndex(track);
		}

		// Start playing the track if we have a service.
		AudioItem audioItem;

		// The item is taken from the adapter at the track number, and nothing is played without
		// both an item and a service.
		audioItem = (AudioItem) getListAdapter().getItem(track);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.obrenor.ammandevotionalsongs.extra.TRACK_INDEX", track);
			startService(intent);

			// Look the track title view up again next time.
			trackTitleView = null;

			// An unbound service is bound with the play intent; once bound, the seek bar is
			// refreshed at once instead.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Ask the playlist manager to expand the playlist from the resources.
	final void expandPlaylist() {
		Playlist preExpanded;
		Intent managerIntent;

		// The expansion runs in Audio75323_PlaylistManager: a fresh playlist is published through
		// its static setter, and the intent names the resource arrays of files, titles,
		// descriptions and types.
		managerIntent = new Intent(
				"com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio75323_PlaylistManager.class);

		preExpanded = new PlaylistBuilder(this)
				.setPath("Audio75323/playlist_506526_535372_75323").setUpdateMode(PlaylistUpdateMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
				.build();

		// When the builder returns null, the user gets a toast and the list is redrawn with the
		// existing playlist.
		if (preExpanded != null) {
			// Tell the Audio75323_PlaylistManager to expand it.
			Audio75323_PlaylistManager.setCurrentPlaylist(preExpanded);

			// Send an intent asking the manager to expand it.
			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio75323_track_files);
			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio75323_track_titles);
			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio75323_track_descriptions);

			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio75323_track_types);

			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME",
					"Audio75323_playlist.json");
			managerIntent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			// The manager also saves to the named JSON file after expanding, because
			// SAVE_AFTER_EXPANDING is true.
			startService(managerIntent);

			// The spinner is shown, or deferred if the refresh item does not exist yet.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			updateTrackList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode newRepeatMode = null;
		String repeatModeValue;

		// The same preferences file holds both modes; an unset value gives OFF.
		SharedPreferences settings = getSharedPreferences("com.obrenor.ammandevotionalsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatModeValue = settings.getString(REPEAT_MODE, RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			newRepeatMode = RepeatMode.valueOf(repeatModeValue);
		}

		// The fallback chain is playlist, then service, then OFF.
		if (newRepeatMode == null) {
			if (playlist != null) {
				newRepeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				newRepeatMode = audioService.getRepeatMode();
			} else {
				// Use the default if all else fails.
				newRepeatMode = RepeatMode.OFF;
			}
		}

		return newRepeatMode;
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode newPlaylistMode = null;
		String playlistModeValue;

		SharedPreferences settings = getSharedPreferences("com.obrenor.ammandevotionalsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Unset gives SEQUENTIAL, and an unknown stored name makes valueOf throw.
			playlistModeValue = settings.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
			newPlaylistMode = PlaylistMode.valueOf(playlistModeValue);
		}

		// The fallback chain is playlist, then service, then SEQUENTIAL.
		if (newPlaylistMode == null) {
			if (playlist != null) {
				newPlaylistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				newPlaylistMode = audioService.getPlaylistMode();
			} else {
				// Use the default if all else fails.
				newPlaylistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return newPlaylistMode;
	}

	// Save the position in the list.
	private void savePosition() {
		int scrollIndex;
		int y;
		View itemView;
		SharedPreferences preferences;
		SharedPreferences.Editor edit;

		// Example: first visible row 12 with the top edge of its view at -30 saves 12 and -30,
		// which updateTrackList restores through setSelectionFromTop.
		scrollIndex = getListView().getFirstVisiblePosition();
		itemView = getListView().getChildAt(0);
		y = (itemView == null) ? 0 : itemView.getTop();
		preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			edit = preferences.edit();
			if (edit != null) {
				// Save the scrolling position and the current track.
				edit.putInt(INDEX_KEY, scrollIndex);
				edit.putInt(TOP_KEY, y);
				if (playlist != null) {
					// The player state and current track are saved only when a playlist exists.
					edit.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
					edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	// Determine whether the media player is running our playlist.
	final boolean isPlayingThisPlaylist() {
		// Compares by equivalence, not identity, because the service may hold its own copy of the
		// list.
		return (audioService != null && playlist != null && playlist.isEquivalent(audioService.getPlaylist()));
	}

	// Display a short toast.
	private void showToast(String inText) {
		// Null or empty text shows nothing; otherwise the single cached toast is updated and
		// shown.
		if (inText != null && inText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(inText);
				toast.show();
			}
		}
	}

	// Ask the playlist manager to load the playlist from its file.
	private void startPlaylistLoad(long maxAgeInMillisecs) {
		// Asks the manager to load the JSON file; a max age of 0 or one day is passed by the
		// callers here.
		Intent intent = new Intent(
				"com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.LOAD", null,
				this, Audio75323_PlaylistManager.class);
		intent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME",
				"Audio75323_playlist.json");
		intent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillisecs);
		startService(intent);
	}

	final void savePlaylist() {
		Intent intent = new Intent(
				"com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.action.SAVE", null,
				this, Audio75323_PlaylistManager.class);
		intent.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.FILENAME",
				"Audio75323_playlist.json");
		// The manager reads the playlist from its static slot, since the SAVE intent carries only
		// the file name.
		Audio75323_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Update the seek bar from the playback service.
	final void updateSeekBar() {
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service is playing this playlist; otherwise
			// it stays disabled and the buttons are left as they are.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// The title is set from the service only when the title view was cleared,
						// as playTrack and onStop do.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPlaybackPosition = audioService.getPosition();
					// A position of -1 shows 0:00 with no progress.
					if (currentPlaybackPosition != -1) {
						seekBar.setProgress(currentPlaybackPosition);
						setCurrentTime(TimeUtils
								.format(currentPlaybackPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeUtils
								.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// While playing, seekUpdater is posted one second ahead to continue
						// updating.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					// Show no progress.
					seekBar.setProgress(0);
				}
				// A new listener is attached on each update.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(
						this));

				// The buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Update the list view to show the playlist.
	// Also restore the scroll position.
	void updateTrackList(ListView listView) {
		ListAdapter la;
		boolean isPlayingTrack;
		SharedPreferences preferences;

		if (listView != null) {
			la = getListAdapter();
			if (la == null) {
				// The adapter is created on the first call and later only given the new playlist,
				// keeping the list view's adapter instance.
				setListAdapter(new TrackListAdapter(this, playlist));
			} else {
				la = getListAdapter();
				if (la != null) {
					((TrackListAdapter) la).setPlaylist(playlist);
				}
			}

			// Restore the playlist scroll position.
			preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index;
				int top;

				// Restores the row and pixel offset saved by savePosition, or 0 and 0 if none were
				// saved.
				index = preferences.getInt(INDEX_KEY, 0);
				top = preferences.getInt(TOP_KEY, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Start playing from the first track if the service needs it.
			if (playlistNeedsRefresh && playlist != null && audioService != null) {
				isPlayingTrack = playlist.isEquivalent(audioService.getPlaylist());
				// Track 0 starts when the service is waiting to start, or is inactive and not
				// already playing this list; the flag is then cleared either way.
				if ((audioService.isPendingStart())
						|| ((audioService.isInactive()) &&
							!isPlayingTrack)) {
					playTrack(0);
				}
				playlistNeedsRefresh = false;
			}
		}
	}

	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator;

		// An unknown mode shows the off icon.
		shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void setPlaylistMode(PlaylistMode playlistMode, String toastMsg) {
		Playlist currentPlaylist;
		SharedPreferences settings;
		SharedPreferences.Editor edit;

		if (playlist != null) {
			// The local list takes the mode and is reshuffled whenever SHUFFLE is chosen.
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				boolean sameList;

				sameList = false;
				if (playlist != null) {
					sameList = currentPlaylist.isSameAs(playlist);
				}
				// The service's playlist is shuffled only when it is not the same as the local
				// one, so one list is not shuffled twice.
				if (!sameList) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// The choice is persisted for getPlaylistMode and the next PlaylistBuilder.
		settings = getSharedPreferences("com.obrenor.ammandevotionalsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			edit = settings.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, playlistMode.name());
				edit.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator;

		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		SharedPreferences settings;
		SharedPreferences.Editor edit;

		// Service, playlist, indicator and preferences are updated in turn; the service and
		// playlist steps are skipped when null.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);

		settings = getSharedPreferences("com.obrenor.ammandevotionalsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			edit = settings.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	// Set the current time display.
	void setCurrentTime(String currentTime) {
		// The view is looked up lazily and cached, and a missing view ignores the update.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	// Set the total time display.
	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	// Set the track title for the playback controller.
	final void setTrackTitle(String trackTitle) {
		// The text is stored before the view lookup, so it is saved even when the view is absent.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	// Show either the play or the pause button.
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause;

		// Pause shows only while playing this playlist; in every other case play is shown.
		showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				// If we're playing this playlist, offer to pause.
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// If we're not playing, don't provide a means to press the
				// "Pause" button.
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Start the progress ticker if it isn't running.
	void updateSeekBarTickerStart() {
		// The running flag keeps the ticker from being posted twice.
		if (progressTicker != null) {
			BlinkTimer ticker = progressTicker;
			if (!ticker.running) {
				ticker.handler.postDelayed(ticker.runnable, ticker.interval);
				ticker.running = true;
			}
		}
	}

	// Stop the progress ticker and show the current time.
	void updateSeekBarTickerStop() {
		// Stopping removes the pending ticker callbacks and leaves the current-time view visible;
		// nothing happens until that view has been looked up.
		if (progressTicker != null && timeCurrentView != null) {
			BlinkTimer ticker = progressTicker;
			ticker.handler.removeCallbacks(ticker.runnable);
			ticker.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posted by updateSeekBar while playing.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);

	/**
	 * The ticker runs TimeBlinkRunnable and is started and stopped by the two ticker methods
	 * above.
	 */
	BlinkTimer progressTicker = new BlinkTimer(new TimeBlinkRunnable(this));

	// Create an Intent for sharing the current track.
	private Intent createShareIntent() {
		// Prepare an Intent for sharing.
		String textToShare = "";

		// While a track is loaded, the service's now-playing text is used unless it equals the
		// no_track placeholder, with the URI added when the item shows it.
		if (audioService != null && audioService.hasTrack()) {
			// See if we have a track title and, if so, use it.
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0) {
				// Skip the "no track" placeholder text.
				if (!trackName.equals(getString(R.string.no_track))) {
					textToShare = getString(R.string.listening_to, trackName);
				}
			}

			// Also add the track's URI if it should be shown.
			AudioItem selectedItem = audioService.getCurrentItem();

			// The URI is appended even when the title was skipped, giving a share text of just the
			// URI.
			if (selectedItem != null && selectedItem.showsUri()) {
				if (textToShare.length() > 0) {
					textToShare += " ";
				}
				textToShare += selectedItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// If we're not playing, share the current track of the list.
			textToShare = buildTrackLabel(playlist.getCurrentItem());
		}
		// With nothing else available, the section title is shared in the listening_to format.
		if (textToShare.length() == 0) {
			textToShare = getString(R.string.listening_to,
					UiHelper.getSectionTitle(this, sectionIndex));
		}

		// Build an Intent with the information.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

		return sendIntent;

	}

	// Show the refresh icon as in-progress.
	private void showRefreshProgress() {
		// Without a refresh item the request is recorded in refreshInProgress for
		// onCreateOptionsMenu to replay; with one, the spinner is shown and the flag is cleared.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	// Show the refresh icon as not in-progress.
	final void hideRefreshProgress() {
		// Clears both the spinner and any deferred request.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

}
