/*
 * Launches the app's screen through Host and plays its playlist with ShadowMediaPlayer, where
 * every track lasts three seconds. Each helper acts as a user would and then settles, so
 * assertions see the state after all broadcasts, starts and tasks have run. Checks cover the
 * service's state, shown texts and buttons, saved preferences, icons and toasts. Rows 0 and 1 hold
 * Morning Prayer and Evening Hymn.
 */
package com.obrenor.ammandevotionalsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the broadcast action and extra names.
	 */
	private static final String X = "com.obrenor.ammandevotionalsongs.";
	Host h;
	Audio75323 a;
	AudioService s;

	@Before
	public void up() throws Exception {
		h = new Host();
		a = h.launch();
		s = h.service(AudioService.class);
	}

	void tap(int row) {
		// Calls the list's click handler directly, with the row as both position and id, since ids
		// are positions.
		a.onListItemClick(a.getListView(), null, row, row);
		h.settle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		h.settle();
	}

	void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		h.settle();
	}

	void idle(int ms) {
		// idleFor advances the main looper's clock, so timed posts such as progress ticks and
		// blinks run; settle then drains what they started.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		h.settle();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	boolean shows(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	int image(int id) {
		// Compares icons by the resource they were made from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	List<String> states() {
		List<String> l = new ArrayList<>();
		for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
			// State names in broadcast order, oldest first.
			if ((X + "broadcast.STATE_CHANGED").equals(i.getAction())) {
				l.add(i.getStringExtra(X + "extra.STATE"));
			}
		}
		return l;
	}

	void playing(String title) {
		assertTrue(s.isPlaying());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
	}

	void stopped() {
		assertTrue(s.isInactive());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
	}

	/**
	 * The last two states are Preparing then Playing, and the 3000 ms duration shows as 0:03.
	 */
	@Test
	public void tapRowPlaysIt() {
		tap(1);
		List<String> l = states();
		assertEquals(List.of("Preparing", "Playing"), l.subList(l.size() - 2, l.size()));
		playing("Evening Hymn");
		assertEquals("0:03", text(R.id.time_total));
	}

	/**
	 * After one second the time reads 0:01, and pausing makes the time blink, invisible at 500 ms
	 * and visible at 1000. Resuming keeps the position. A row tap plays that row even while
	 * paused, and stopping by menu or button resets the time to 0:00.
	 */
	@Test
	public void playPauseAndStop() {
		tap(0);
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		click(R.id.pause);
		assertEquals(AudioState.Paused, s.getState());
		assertTrue(shows(R.id.play));
		View t = a.findViewById(R.id.time_current);
		idle(500);
		assertEquals(View.INVISIBLE, t.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, t.getVisibility());
		click(R.id.play);
		playing("Morning Prayer");
		assertTrue(s.getPosition() >= 1000);
		click(R.id.pause);
		tap(1);
		playing("Evening Hymn");
		menu(R.id.stop);
		stopped();
		tap(0);
		idle(1000);
		click(R.id.stop);
		stopped();
	}

	/**
	 * Before any playback, next, next, prev leave index 0 and prepare nothing. While playing, each
	 * moves one track and plays it.
	 */
	@Test
	public void nextAndPrevious() {
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(0, a.playlist.getCurrentIndex());
		assertEquals(-1, states().indexOf("Preparing"));
		tap(0);
		click(R.id.next);
		playing("Evening Hymn");
		assertEquals(1, a.playlist.getCurrentIndex());
		click(R.id.prev);
		playing("Morning Prayer");
	}

	/**
	 * The indicator boxes and the menu items both change the modes. Each change is saved under the
	 * AudioActivity preferences, passed to the service, shown as an icon and, for the boxes,
	 * announced in a toast.
	 */
	@Test
	public void shuffleAndRepeat() {
		SharedPreferences p = a.getSharedPreferences(X + "AudioActivity", 0);
		click(R.id.indicator_shuffle_box);
		assertEquals("SHUFFLE", p.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, s.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals("ONE_TRACK", p.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", p.getString("PLAYLIST_MODE", null));
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, s.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
	}

	/**
	 * 3100 ms passes the three-second end. Repeat one prepares the same track again, repeat all
	 * plays Morning Prayer after row 2, and repeat off stops with the index left at 2.
	 */
	@Test
	public void endOfTrackFollowsRepeat() {
		menu(R.id.repeat_mode_single);
		tap(1);
		idle(3100);
		assertEquals(2, Collections.frequency(states(), "Preparing"));
		playing("Evening Hymn");
		menu(R.id.repeat_mode_all);
		tap(2);
		idle(3100);
		playing("Morning Prayer");
		menu(R.id.repeat_mode_off);
		tap(2);
		idle(3100);
		stopped();
		assertEquals(2, a.playlist.getCurrentIndex());
	}

	/**
	 * Moves the bar to 2000 and calls the stop-tracking callback as a finished drag would; the
	 * player and time label then follow.
	 */
	@Test
	public void seekBarSeeks() {
		tap(0);
		SeekBar b = (SeekBar) a.findViewById(R.id.seekbar);
		b.setProgress(2000);
		shadowOf(b).getOnSeekBarChangeListener().onStopTrackingTouch(b);
		h.settle();
		assertTrue(s.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, b.getProgress());
	}

	/**
	 * With no current track a toast says so. After row 2 is tapped and the selection moved away,
	 * the menu selects row 2 again without a toast.
	 */
	@Test
	public void gotoCurrentTrack() {
		menu(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		// Resets the count, so the last check covers only the second try.
		ShadowToast.reset();
		tap(2);
		a.getListView().setSelection(0);
		menu(R.id.goto_current_track);
		assertEquals(2, a.getListView().getSelectedItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void failingSourceShowsError() throws IOException {
		AssetFileDescriptor f = a.getAssets().openFd("Audio75323/playlist_506526_535372_75323/track1.wav");
		// The key is built the same way as Host's path@offset transform, so preparing track1.wav
		// throws.
		ShadowMediaPlayer.addException(DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(),
				f.getLength()), new IOException());
		f.close();
		tap(0);
		assertTrue(s.isInactive());
		assertEquals("Unable to play Morning Prayer", text(R.id.track_title));
	}

	/**
	 * format drops fractions, so 59999 gives 0:59, and 725000 gives 12:05. An empty playlist set
	 * directly on the service leaves the screen with the old title and pause button, and stop
	 * still makes the service inactive.
	 */
	@Test
	public void timesAndAnotherPlaylist() {
		assertEquals("0:00", TimeUtils.format(0));
		assertEquals("0:59", TimeUtils.format(59999));
		assertEquals("12:05", TimeUtils.format(725000));
		assertEquals("1:01:01", TimeUtils.format(3661000));
		tap(0);
		s.setPlaylist(new Playlist("other", "", "", PlaylistUpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL,
				RepeatMode.OFF, new ArrayList<AudioItem>()));
		click(R.id.stop);
		assertTrue(s.isInactive());
		assertEquals("Morning Prayer", text(R.id.track_title));
		assertTrue(shows(R.id.pause));
	}
}
