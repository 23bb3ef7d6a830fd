/*
 * Sets tracks as the ringtone, notification sound and alarm sound through the screen's context
 * menu. Each test checks the file copied under the public directory, the row inserted into the
 * media store, the chosen default sound and the toast. pick chooses a menu entry and returns the
 * latest toast, load hands the screen its own playlist, and inserted reads the last recorded media
 * insert. Remote tracks come from the local Server, and each refusal is checked for having started
 * no SetRingtoneService.
 */
package com.obrenor.ammandevotionalsongs;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	final Host host = new Host();
	Audio75323 a;

	@Before
	public void open() throws Exception {
		// Robolectric's FakeMediaProvider acts as Android 10+ and refuses _data; without it inserts are only recorded.
		ShadowContentResolver.registerProviderInternal("media", null);
		a = host.launch();
	}

	// Picks the context menu entry of a group (1 ringtone, 2 notification, 3 alarm) for a row.
	String pick(int group, int row) {
		RoboMenuItem m = new RoboMenuItem(row);
		m.setGroupId(group);
		a.onContextItemSelected(m);
		host.settle();
		// The toast is read after settling, so it reports the job's outcome.
		return ShadowToast.getTextOfLatestToast();
	}

	// Hands the screen a playlist through the manager's PLAYLIST_LOADED path.
	void load(AudioItem... items) {
		// The playlist names the screen's class as owner and is announced with the same broadcast
		// the manager sends after a load.
		Audio75323_PlaylistManager.setCurrentPlaylist(new Playlist("test", "", Audio75323.class.getName(),
				PlaylistUpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF, List.of(items)));
		a.sendBroadcast(new Intent("com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
	}

	ContentValues inserted() {
		var s = shadowOf(a.getContentResolver()).getInsertStatements();
		// Returns null when nothing was inserted; otherwise returns only the latest insert's
		// values.
		return s.isEmpty() ? null : s.get(s.size() - 1).getContentValues();
	}

	File file(String dir, String name) {
		return new File(getExternalStoragePublicDirectory(dir), name);
	}

	@Test
	public void assetTrackBecomesEachSound() throws Exception {
		// Row 1 is track2.wav in the asset folder, and its bytes are the expected copy.
		byte[] wav = a.getAssets().open(a.playlist.getFolder() + "/track2.wav").readAllBytes();
		String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
		String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
		for (int i = 0; i < 3; i++) {
			assertEquals(toasts[i], pick(i + 1, 1));
			File f = file(dirs[i], "track2.wav");
			assertArrayEquals(wav, Files.readAllBytes(f.toPath()));
			ContentValues v = inserted();
			assertEquals(f.getAbsolutePath(), v.getAsString(DATA));
			assertEquals("Evening Hymn", v.getAsString(TITLE));
			assertEquals("audio/x-wav", v.getAsString(MIME_TYPE));
			assertTrue(v.getAsBoolean(flags[i]));
			// Exactly four values are inserted: the path, the title, the MIME type and the one
			// flag for the chosen sound.
			assertEquals(4, v.size());
			// Each insert gets the next id, 1 to 3, and that content URI becomes the default for
			// the matching type.
			assertEquals(EXTERNAL_CONTENT_URI + "/" + (i + 1), getActualDefaultRingtoneUri(a, types[i]).toString());
		}
	}

	@Test
	public void remoteTrackIsFetched() throws Exception {
		byte[] mp3 = {1, 2, 3, 4};
		// The pick runs while the server is open, because the track is fetched during it.
		try (Server s = new Server().answer("/a.mp3", "audio/mpeg", mp3)) {
			load(new AudioItem(s.url("/a.mp3"), "Remote", "", AudioItem.Type.FILE));
			assertEquals("Notification sound set", pick(2, 0));
		}
		// The saved name is the URL's last segment, and the MIME type comes from the server's
		// Content-Type.
		assertArrayEquals(mp3, Files.readAllBytes(file(DIRECTORY_NOTIFICATIONS, "a.mp3").toPath()));
		assertEquals("audio/mpeg", inserted().getAsString(MIME_TYPE));
		assertEquals(EXTERNAL_CONTENT_URI + "/1", getActualDefaultRingtoneUri(a, TYPE_NOTIFICATION).toString());
	}

	@Test
	public void failedFetchBroadcastsError() throws Exception {
		// No handler is registered, so the server answers /gone.mp3 with 404.
		try (Server s = new Server()) {
			load(new AudioItem(s.url("/gone.mp3"), "Gone", "", AudioItem.Type.FILE));
			assertEquals("Unable to set Gone", pick(3, 0));
		}
		assertNull(inserted());
		assertNull(getActualDefaultRingtoneUri(a, TYPE_ALARM));
	}

	@Test
	public void screenRefusesWithoutStorageALiveStreamAndARingtoneWithoutPhone() throws Exception {
		// Storage is set back to mounted before the next check, so each refusal is reached for its
		// own reason.
		ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
		assertEquals("The Alarm sound can't be set without external storage", pick(3, 0));
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		shadowOf((TelephonyManager) a.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("A ringtone can only be set on a phone", pick(1, 0));
		load(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Type.LIVE));
		assertEquals("A live stream can't be set as the Notification sound", pick(2, 0));
		assertNull(inserted());
		// All three refusals happen on the screen, before any ringtone service is started.
		assertTrue(host.started.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
	}
}
