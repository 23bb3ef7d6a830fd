/*
 * Drives the playlist manager service under Robolectric with LOAD, EXPAND, SAVE and CANCEL intents
 * built as the screen builds them. It checks the broadcasts the manager answers with and the
 * status it keeps, and it also tests Playlist moves, lookups and AudioItem parceling directly. job
 * and expand build the intents, and send starts one and returns only after host.settle(). sent
 * reads the recorded broadcasts and clears them, so each check sees only the latest job's output.
 * The current playlist is held by the manager class and set directly by the tests, and two tests
 * back the playlist file with a named pipe to hold a job mid-read or mid-write.
 */
package com.obrenor.ammandevotionalsongs;

import static com.obrenor.ammandevotionalsongs.Audio75323_PlaylistManager.*;
import static com.obrenor.ammandevotionalsongs.PlaylistMode.*;
import static com.obrenor.ammandevotionalsongs.PlaylistStatus.*;
import static com.obrenor.ammandevotionalsongs.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Parcel;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's jobs, sent as Audio75323 sends them, and the playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * M prefixes the manager's action and broadcast names, X prefixes its extra keys, and F is the
	 * playlist file name every job gets.
	 */
	static final String M = "com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.",
			X = "com.obrenor.ammandevotionalsongs.PlaylistManager.extra.", F = "Audio75323_playlist.json";
	final Host host = new Host();
	/**
	 * A plain wrapper around the application, so the status is read through a context other than
	 * the service's own.
	 */
	final ContextWrapper fresh = new ContextWrapper(host.app);

	/**
	 * Every job names the file F, so a test that needs a job without a file name must remove the
	 * extra afterwards.
	 */
	Intent job(String action) {
		return new Intent(M + "action." + action, null, host.app, Audio75323_PlaylistManager.class)
				.putExtra(X + "FILENAME", F);
	}

	// As Audio75323.expandPlaylist sends it.
	Intent expand() {
		// EXPAND fills the current playlist, so one must be set first; this one carries the asset
		// folder path and the screen's class as owner.
		setCurrentPlaylist(new PlaylistBuilder(host.app).setPath("Audio75323/playlist_506526_535372_75323")
				.setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlaylistMode(SEQUENTIAL).setRepeatMode(OFF)
				.setOwnerClass(Audio75323.class.getName()).build());
		// The four extras are resource ids of parallel track arrays; SAVE_AFTER_EXPANDING true
		// makes EXPAND go on to SAVE, and a caller can turn that off by putting false over it.
		return job("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio75323_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio75323_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio75323_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio75323_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Checks made after this call see the broadcasts and status only once host.settle() has
	 * returned.
	 */
	void send(Intent i) {
		host.app.startService(i);
		host.settle();
	}

	// The manager's broadcasts since the last call: action and STATUS.
	List<String> sent() {
		List<String> s = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// A missing STATUS extra prints as "null", so a success broadcast shows as, for
			// example, "PLAYLIST_LOADED null".
			s.add(i.getAction().replace(M + "broadcast.", "") + " " + i.getStringExtra(X + "STATUS"));
		}
		// Clearing the record makes the next call report only broadcasts sent after this one.
		shadowOf(host.app).clearBroadcastIntents();
		return s;
	}

	File fifo() throws Exception {
		File f = new File(host.app.getFilesDir(), F);
		// This needs a host with the mkfifo command; a nonzero exit fails the test before any job
		// runs.
		assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
		return f;
	}

	/**
	 * Saves a changed playlist, clears it and loads it back twice. Within a one-day age limit
	 * (86400000 ms) the file loads as an equal but new object. After a 5 ms sleep, a 1 ms limit
	 * finds the file stale and leaves the loaded playlist in place.
	 */
	@Test
	public void loadFreshAndStale() throws Exception {
		send(expand());
		Playlist p = getCurrentPlaylist();
		p.setCurrentIndex(2);
		p.setPlaylistMode(SHUFFLE);
		p.setRepeatMode(ALL_TRACKS);
		send(job("SAVE"));
		// Clearing the current playlist shows that the LOAD below rebuilds it from the file.
		setCurrentPlaylist(null);
		sent();
		send(job("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(List.of("PLAYLIST_LOADED null"), sent());
		assertEquals(FRESH, readStatus(fresh));
		Playlist q = getCurrentPlaylist();
		assertTrue(q.isEquivalent(p) && p.isEquivalent(q) && !q.isSameAs(p));
		// Index 2 is the third track, so the restored current item, modes and folder show that
		// position and settings survive the file round trip.
		assertEquals("3 Temple Bells SHUFFLE ALL_TRACKS " + p.getFolder(), q.size() + " " + q.getCurrentItem().getTitle()
				+ " " + q.getPlaylistMode() + " " + q.getRepeatMode() + " " + q.getFolder());
		Thread.sleep(5);
		send(job("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), sent());
		assertSame(q, getCurrentPlaylist());
	}

	/**
	 * Without a saved file the LOAD reports NOT_FOUND; without the FILENAME extra it fails with
	 * ERROR_LOADING instead.
	 */
	@Test
	public void loadMissingAndUnnamed() {
		send(job("LOAD"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());
		Intent i = job("LOAD");
		i.removeExtra(X + "FILENAME");
		send(i);
		assertEquals(List.of("ERROR ERROR_LOADING"), sent());
	}

	@Test
	public void expandThenSave() {
		// EXPAND broadcasts before its follow-on SAVE, and the status ends at SAVED.
		send(expand());
		assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
		assertEquals(SAVED, readStatus(fresh));
		Playlist p = getCurrentPlaylist();
		AudioItem i = p.getItem(1);
		assertEquals("3 track2.wav Evening Hymn Placeholder track two",
				p.size() + " " + i.getUri() + " " + i.getTitle() + " " + i.getFirstDetail());
		assertTrue(host.app.getFileStreamPath(F).length() > 0);
	}

	/**
	 * Under the w820dp qualifier the refresh item's view is looked up in the window; it is a
	 * FrameLayout while the spinner runs and something else afterwards.
	 */
	@Test
	@Config(qualifiers = "w820dp")
	public void unequalArraysFailAndHideSpinner() throws Exception {
		Audio75323 a = host.launch();
		sent();
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(a.findViewById(R.id.refresh) instanceof FrameLayout);
		// The queued EXPAND has not run yet, since nothing has settled, so its file list is
		// switched to a framework array unrelated to the track arrays.
		shadowOf(host.app).peekNextStartedService().putExtra(X + "FILES_RES_ID", android.R.array.emailAddressTypes);
		host.settle();
		assertEquals(List.of("ERROR ERROR_EXPANDING"), sent());
		assertFalse(a.findViewById(R.id.refresh) instanceof FrameLayout);
	}

	/**
	 * SAVE with no current playlist fails and writes no file. After an EXPAND told not to save,
	 * the status stays EXPANDED until an explicit SAVE writes the file.
	 */
	@Test
	public void saveWithAndWithoutPlaylist() {
		setCurrentPlaylist(null);
		send(job("SAVE"));
		assertEquals(List.of("ERROR ERROR_SAVING"), sent());
		assertFalse(host.app.getFileStreamPath(F).exists());
		send(expand().putExtra(X + "SAVE_AFTER_EXPANDING", false));
		assertEquals(EXPANDED, readStatus(fresh));
		sent();
		send(job("SAVE"));
		assertEquals(List.of("PLAYLIST_SAVED null"), sent());
		assertTrue(host.app.getFileStreamPath(F).length() > 0);
	}

	// The file is a pipe, so the LOAD waits on it until the test closes its end.
	@Test
	public void cancelWhileLoadAndExpandRun() throws Exception {
		File f = fifo();
		Audio75323_PlaylistManager s = host.service(Audio75323_PlaylistManager.class);
		// Jobs go straight to onStartCommand with start ids 1 to 3, so they begin without
		// settling.
		s.onStartCommand(job("LOAD"), 0, 1);
		s.onStartCommand(expand(), 0, 2);
		// Opening the write end blocks until the LOAD has opened the read end, so the load is
		// under way when the status is read.
		FileOutputStream out = new FileOutputStream(f);
		assertEquals(LOADING, readStatus(fresh));
		s.onStartCommand(job("CANCEL"), 0, 3);
		// Closing the write end gives the load end-of-file, so it can finish and meet the cancel;
		// the queued EXPAND is cancelled after it.
		out.close();
		host.settle();
		assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent());
	}

	// The status is kept outside the service, so any context reads it, during a job and after.
	@Test
	public void statusOutlivesService() throws Exception {
		File f = fifo();
		host.service(Audio75323_PlaylistManager.class).onStartCommand(expand(), 0, 1);
		// Polls up to 1000 × 10 ms, about 10 s, while the expand runs and its save blocks opening
		// the pipe for writing.
		for (int i = 0; i < 1000 && readStatus(fresh) != SAVING; i++) {
			Thread.sleep(10);
		}
		assertEquals(SAVING, readStatus(fresh));
		assertTrue(isSavingOrExpanding(fresh));
		assertFalse(isLoadingOrExpanding(fresh));
		FileInputStream in = new FileInputStream(f);
		// Draining the pipe to end-of-file lets the save finish and close; the bytes read are
		// discarded.
		while (in.read() != -1) {
		}
		in.close();
		host.settle();
		// The service is destroyed before the final read, so the status is shown to be readable
		// after it is gone.
		host.service(Audio75323_PlaylistManager.class).onDestroy();
		assertEquals(SAVED, readStatus(fresh));
		assertFalse(isSavingOrExpanding(fresh) || isLoadingOrExpanding(fresh));
	}

	// Track 1 is a live stream; the others are asset files.
	static Playlist list(int n) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			items.add(new AudioItem(i == 1 ? "http://127.0.0.1/1" : i + ".wav", "T" + i, "D" + i,
					i == 1 ? AudioItem.Type.LIVE : AudioItem.Type.FILE));
		}
		return new Playlist("p", "f", null, PlaylistUpdateMode.AUTOMATIC, SEQUENTIAL, OFF, items);
	}

	// n: next (MANUAL), c: next (COMPLETED), p: previous; the index after each, "!" when refused.
	static String walk(Playlist p, String steps) {
		String s = "";
		for (char c : steps.toCharArray()) {
			boolean moved = c == 'p' ? p.moveToPrevious()
					: p.moveToNext(c == 'n' ? SkipReason.MANUAL : SkipReason.COMPLETED);
			// Each step appends one digit, so lists of up to ten items give one character per
			// index.
			s += (moved ? "" : "!") + p.getCurrentIndex();
		}
		return s;
	}

	/**
	 * With three items, the first next lands on 0 and moves stop at either end. ONE_TRACK repeats
	 * only on COMPLETED while MANUAL still advances (0, 0, then 1). ALL_TRACKS wraps both ways (2,
	 * 0, 2, 1, 2).
	 */
	@Test
	public void moveSequential() {
		Playlist p = list(3);
		assertEquals("012!210!0", walk(p, "nnnnppp"));
		p.setRepeatMode(ONE_TRACK);
		assertEquals("001", walk(p, "ccn"));
		p.setRepeatMode(ALL_TRACKS);
		assertEquals("20212", walk(p, "cnppn"));
	}

	/**
	 * Ten nexts through a shuffled list visit each index once, in an order that matches the
	 * sequential one only with odds of one in 10! (3,628,800). Later moves follow that shuffled
	 * order.
	 */
	@Test
	public void moveShuffled() {
		Playlist p = list(10);
		p.setPlaylistMode(SHUFFLE);
		p.shuffle();
		String o = walk(p, "nnnnnnnnnn");
		assertEquals("0123456789", new String(o.chars().sorted().toArray(), 0, 10));
		assertNotEquals("0123456789", o);
		// An eleventh next is refused and stays on the last shuffled index.
		assertEquals("!" + o.charAt(9), walk(p, "n"));
		p.setRepeatMode(ONE_TRACK);
		// Under ONE_TRACK, completed stays put, previous steps back to the shuffled predecessor,
		// and next returns to the last index.
		assertEquals("" + o.charAt(9) + o.charAt(8) + o.charAt(9), walk(p, "cpn"));
		p.setRepeatMode(ALL_TRACKS);
		assertEquals("" + o.charAt(0) + o.charAt(9), walk(p, "np"));
	}

	// As Audio75323.updateServicePlaylist finds the service's track: by item, then by URI.
	@Test
	public void findItemsAndParcelThem() {
		Playlist p = list(3);
		AudioItem live = p.getItem(1);
		Parcel in = Parcel.obtain();
		live.writeToParcel(in, 0);
		in.setDataPosition(0);
		// The parcel round trip yields a new object with the same URI, type and details.
		AudioItem copy = AudioItem.CREATOR.createFromParcel(in);
		assertTrue(AudioItem.isSame(live, copy) && copy.getType().isLive() && copy.isRemote());
		assertEquals("D1", copy.getFirstDetail());
		assertEquals(1, p.indexOf(live));
		// indexOf finds only the very object held, not an equal copy, so a parceled item has to be
		// found by its URI.
		assertEquals(-1, p.indexOf(copy));
		assertEquals(1, p.indexOfUri(copy.getUri()));
		// list(3) holds only 0.wav and 2.wav as files, so 3.wav is absent.
		assertEquals(-1, p.indexOfUri("3.wav"));
	}
}
