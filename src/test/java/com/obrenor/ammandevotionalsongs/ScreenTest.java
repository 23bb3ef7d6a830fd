/*
 * Launches the playlist screen under Robolectric and checks what it sends, shows and keeps: its
 * startup jobs, list rows, highlighted track, share text, long-press menu, refresh spinner and
 * what survives recreation. Helpers turn recorded intents into short action names and build rows
 * to read their texts. Reflection reaches the options menu and share model that ActionBarSherlock
 * keeps private. Playlists are handed in through Audio75323_PlaylistManager.setCurrentPlaylist
 * followed by a PLAYLIST_LOADED broadcast.
 */
package com.obrenor.ammandevotionalsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static final String MANAGER = "com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.";
	private final Host host = new Host();
	private Audio75323 audio;

	@Before
	public void launch() throws Exception {
		audio = host.launch();
	}

	private List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			// Stripping the manager prefix leaves names such as "action.LOAD" or
			// "broadcast.PLAYLIST_SAVED".
			actions.add(intent.getAction().replace(MANAGER, ""));
		}
		return actions;
	}

	private View row(int position) {
		ListView list = audio.getListView();
		// A null convertView makes the adapter build a new row, not reuse one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	// The options menu that the window made for the screen, as ActionBarSherlock holds it.
	private Menu menu() throws Exception {
		// getSherlock is not public and mMenu is private, so both are reached by reflection;
		// unwrap gives back the native menu whose items carry action views.
		Method sherlock = SherlockListActivity.class.getDeclaredMethod("getSherlock");
		sherlock.setAccessible(true);
		Object bar = sherlock.invoke(audio);
		Field menu = bar.getClass().getDeclaredField("mMenu");
		menu.setAccessible(true);
		return ((MenuWrapper) menu.get(bar)).unwrap();
	}

	/**
	 * The first launch finds no saved file, so it expands the playlist from resources and saves
	 * it. A second launch in the same app then loads that file and skips EXPAND.
	 */
	@Test
	public void startExpandsListsTracksAndLaterLoadsTheSavedFile() throws Exception {
		assertTrue(actions(host.started).containsAll(List.of("action.LOAD", "action.EXPAND")));
		assertTrue(actions(shadowOf(host.app).getBroadcastIntents()).containsAll(
				List.of("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED")));
		assertEquals("Amman Devotional Songs", audio.getSupportActionBar().getTitle());
		assertEquals(3, audio.getListAdapter().getCount());
		assertEquals("Evening Hymn", text(row(1), android.R.id.text1));
		assertEquals("Placeholder track two", text(row(1), android.R.id.text2));
		assertNotNull(((android.widget.ImageView) audio.findViewById(R.id.background_image)).getDrawable());
		assertEquals(0x7f333333, ((ColorDrawable) audio.findViewById(R.id.background_frosting).getBackground()).getColor());

		// Destroying the first screen and clearing the recorded intents leaves only the second
		// launch's traffic for the checks below.
		host.controller.pause().stop().destroy();
		host.settle();
		shadowOf(host.app).clearBroadcastIntents();
		host.started.clear();
		audio = host.launch();
		assertTrue(actions(host.started).contains("action.LOAD"));
		assertFalse(actions(host.started).contains("action.EXPAND"));
		assertEquals("broadcast.PLAYLIST_LOADED", actions(shadowOf(host.app).getBroadcastIntents()).get(0));
		assertEquals(3, audio.getListAdapter().getCount());
	}

	@Test
	public void currentTrackStandsOut() {
		audio.playTrack(2);
		host.settle();
		// The row at the playing index gets its own background colour, while the other rows stay
		// transparent.
		assertEquals(0x6033b5e5, ((ColorDrawable) row(2).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(0).getBackground()).getColor());
	}

	@Test
	public void shareSendsWhatIsListenedTo() throws Exception {
		// Reflection reaches ActivityChooserModel; get with the provider's history file name
		// returns the intent the share provider holds, which names the app itself.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		Method intent = model.getMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		Intent provided = (Intent) intent.invoke(get.invoke(null, audio, "share_history.xml"));
		assertEquals("Listening to Amman Devotional Songs", provided.getStringExtra(Intent.EXTRA_TEXT));

		// Once there is a current index, the share menu item names that track's title and
		// description.
		audio.playlist.setCurrentIndex(0);
		shadowOf(audio).clickMenuItem(R.id.share);
		Intent shared = shadowOf(audio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Morning Prayer (Placeholder track one)", shared.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 is share in the context menu; row 2 shares the third track whatever the current
		// one is.
		RoboMenuItem share = new RoboMenuItem(2);
		share.setGroupId(4);
		audio.onContextItemSelected(share);
		assertEquals("Listening to Temple Bells (Placeholder track three)",
				shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private ContextMenuBuilder longPress(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(audio);
		// The position serves as both the position and the id of the long-pressed row.
		audio.onCreateContextMenu(menu, audio.getListView(),
				new AdapterView.AdapterContextMenuInfo(audio.getListView(), position, position));
		return menu;
	}

	@Test
	public void longPressOffersTheTrackEntries() {
		ContextMenuBuilder menu = longPress(1);
		assertEquals("Evening Hymn", menu.getHeaderTitle().toString());
		assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
				titles(menu));

		// On a device with no phone, the ringtone entry is left out of the menu.
		shadowOf(audio.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(titles(longPress(1)).contains("Set as ringtone"));
	}

	private View spinner() throws Exception {
		// Returns null when the refresh item shows no spinner.
		return menu().findItem(R.id.refresh).getActionView();
	}

	@Test
	public void refreshShowsTheSpinnerUntilExpandedOrFailed() throws Exception {
		shadowOf(audio).clickMenuItem(R.id.refresh);
		assertNotNull(spinner());
		// Settling lets the EXPAND and its save finish, which removes the spinner.
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio75323_PlaylistManager.readStatus(audio));
		assertNull(spinner());

		shadowOf(audio).clickMenuItem(R.id.refresh);
		// An ERROR broadcast with ERROR_EXPANDING removes the spinner just as a finished expand
		// does; idling the main looper delivers it.
		audio.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.obrenor.ammandevotionalsongs.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(spinner());
	}

	/**
	 * Forty items give row 30 room to become the first visible row.
	 */
	@Test
	public void recreatingKeepsStatusLineListPositionAndRunningRefresh() throws Exception {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			items.add(new AudioItem("track1.wav", "Track " + i, "", AudioItem.Type.FILE));
		}
		Audio75323_PlaylistManager.setCurrentPlaylist(new Playlist("playlist_506526_535372_75323",
				"Audio75323/playlist_506526_535372_75323", null, PlaylistUpdateMode.AUTOMATIC,
				PlaylistMode.SEQUENTIAL, RepeatMode.OFF, items));
		audio.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
		audio.playTrack(30);
		host.settle();
		audio.getListView().setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();

		host.controller.recreate();
		host.settle();
		audio = host.controller.get();
		assertEquals("Track 30", text(audio.getWindow().getDecorView(), R.id.track_title));
		assertEquals(30, audio.getListView().getFirstVisiblePosition());

		// A refresh still running in the playlist manager keeps its spinner.
		host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		// The status written just above lives in shared preferences named by the manager prefix
		// without its final dot, and the recreated screen shows the spinner from that alone.
		host.controller.recreate();
		host.settle();
		audio = host.controller.get();
		assertNotNull(spinner());
	}

	@Test
	public void submenusShowTheSavedModes() throws Exception {
		// One click turns shuffle on; two clicks on repeat reach repeat-all.
		audio.findViewById(R.id.indicator_shuffle_box).performClick();
		audio.findViewById(R.id.indicator_repeat_box).performClick();
		audio.findViewById(R.id.indicator_repeat_box).performClick();
		host.controller.recreate();
		host.settle();
		audio = host.controller.get();
		// After recreation, the submenu checks come from the saved modes.
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}
}
