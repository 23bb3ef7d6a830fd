/*
 * Opens the track info dialog from the screen's context menu for asset, remote and live tracks. It
 * checks which fields the dialog shows and how it handles failure, cancellation and recreation.
 * Metadata for assets and remote files is planted in Robolectric's metadata retriever. Live
 * streams come from the local Server, whose /live handler sends ICY headers and in-band metadata
 * and can be held on a latch. pick starts the info load, info also settles and returns the latest
 * dialog, and playlist swaps in tracks through a PLAYLIST_LOADED broadcast.
 */
package com.obrenor.ammandevotionalsongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String DIR = "Audio75323/playlist_506526_535372_75323";
	private final Host host = new Host();
	private Server server;
	private Audio75323 audio;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server, closed after the test.
		server = new Server();
		audio = host.launch();
	}

	@After
	public void tearDown() {
		server.close();
	}

	// Track info (group 6) from the context menu for a row.
	private void pick(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		audio.onContextItemSelected(item);
	}

	private Dialog info(int row) {
		pick(row);
		host.settle();
		// The latest dialog is the info dialog on success, or the progress dialog when nothing
		// newer was shown.
		return ShadowDialog.getLatestDialog();
	}

	private void playlist(AudioItem... items) {
		Audio75323_PlaylistManager.setCurrentPlaylist(new Playlist("p", DIR, "o", PlaylistUpdateMode.AUTOMATIC,
				PlaylistMode.SEQUENTIAL, RepeatMode.OFF, new ArrayList<>(Arrays.asList(items))));
		host.app.sendBroadcast(new Intent(
				"com.obrenor.ammandevotionalsongs.Audio75323.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
	}

	private AudioItem live(CountDownLatch hold) {
		// The handler waits on the latch first, so a test can keep the stream read pending until
		// it counts down.
		server.handle("/live", x -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// With icy-metaint 4, the body is 4 audio bytes, then a length byte of 2 (2 × 16 = 32
			// metadata bytes), then the StreamTitle padded with zero bytes to fill those 32: 4 + 1
			// + 32 = 37.
			byte[] body = Arrays.copyOf("abcd\2StreamTitle='Jaya';".getBytes(), 37);
			String[] h = { "icy-name", "Radio", "icy-genre", "Bhakti", "icy-description", "Hymns", "icy-br", "128" };
			for (int i = 0; i < h.length; i += 2) {
				x.getResponseHeaders().set(h[i], h[i + 1]);
			}
			// The metadata interval is sent only when the client asks with Icy-MetaData: 1.
			if ("1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"))) {
				x.getResponseHeaders().set("icy-metaint", "4");
			}
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		return new AudioItem(server.url("/live"), "L", "Live radio", AudioItem.Type.LIVE);
	}

	private static boolean shown(Dialog d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Dialog d, int id) {
		// A hidden view reads as null, so a field the dialog hides compares as absent.
		return shown(d, id) ? ((TextView) d.findViewById(id)).getText().toString() : null;
	}

	@Test
	public void assetTrack() throws Exception {
		AssetFileDescriptor afd = host.app.getAssets().openFd(DIR + "/track1.wav");
		// The data source is built from the asset's descriptor, offset and length, so the planted
		// metadata matches the asset the screen opens.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		addMetadata(source, METADATA_KEY_TITLE, "Om");
		addMetadata(source, METADATA_KEY_ARTIST, "Priests");
		addMetadata(source, METADATA_KEY_YEAR, "1990");
		Dialog d = info(0);
		assertTrue(d.isShowing() && audio.showingTrackInfo);
		assertEquals("Om", text(d, R.id.title_text));
		assertEquals("Priests", text(d, R.id.artist_text));
		assertEquals("1990", text(d, R.id.year_text));
		assertEquals("Placeholder track one", text(d, R.id.description_text));
		assertFalse(shown(d, R.id.album_heading) || shown(d, R.id.album_line) || shown(d, R.id.album_text)
				|| shown(d, R.id.shoutcast_heading));

		// Row 1 has no planted metadata, so the title falls back to the no-title string and artist
		// and year stay hidden.
		d = info(1);
		assertEquals(audio.getString(R.string.track_has_no_title), text(d, R.id.title_text));
		assertFalse(shown(d, R.id.artist_heading) || shown(d, R.id.year_text));
	}

	@Test
	public void remoteFileAndLiveStream() throws Exception {
		String url = server.url("/a.mp3");
		// In the retriever, metadata for remote files is keyed by their URL.
		addMetadata(url, METADATA_KEY_ALBUM, "Songs");
		playlist(new AudioItem(url, "A", "Remote file", AudioItem.Type.FILE), live(new CountDownLatch(0)));

		Dialog d = info(0);
		assertEquals("Songs", text(d, R.id.album_text));
		assertEquals("Remote file", text(d, R.id.description_text));
		assertFalse(shown(d, R.id.shoutcast_text));

		d = info(1);
		assertEquals("Jaya", text(d, R.id.title_text));
		// The ICY name, genre and description each take a line, and icy-br is shown followed by
		// "kbps".
		assertEquals("Radio\nBhakti\nHymns\n128 kbps", text(d, R.id.shoutcast_text));
		assertEquals("Live radio", text(d, R.id.description_text));
		assertFalse(shown(d, R.id.album_text));
	}

	@Test
	public void cancellingStopsTheRead() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		playlist(live(hold));
		pick(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog clears the loader and pending item before the stream has
		// answered.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(audio.trackInfoLoader);
		assertNull(audio.pendingTrackItem);
		hold.countDown();
		host.settle();
		// Releasing the stream after the cancel opens no new dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing() || audio.showingTrackInfo);
	}

	@Test
	public void failuresSaySo() throws Exception {
		String bad = server.url("/bad.mp3");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
		// Each row fails in a different way: /none has no handler, so the live read gets a 404;
		// bad.mp3 makes the retriever throw; and missing.wav is not in the asset folder.
		playlist(new AudioItem(server.url("/none"), "L", "", AudioItem.Type.LIVE),
				new AudioItem(bad, "B", "", AudioItem.Type.FILE),
				new AudioItem("missing.wav", "M", "", AudioItem.Type.FILE));
		for (int row = 0; row < 3; row++) {
			assertFalse(info(row).isShowing() || audio.showingTrackInfo);
			// Each failure adds exactly one toast and leaves no dialog showing.
			assertEquals(row + 1, ShadowToast.shownToastCount());
			assertEquals(audio.getString(R.string.track_info_error), ShadowToast.getTextOfLatestToast());
		}
	}

	// Rotated while an asset is read: the new screen reads it again before its playlist loads.
	@Test
	public void rotationWhileReading() throws Exception {
		pick(0);
		host.controller.recreate();
		host.settle();
		audio = host.controller.get();
		assertEquals("Placeholder track one", text(ShadowDialog.getLatestDialog(), R.id.description_text));
		assertTrue(audio.showingTrackInfo);
	}

	@Test
	public void okCancelAndRotation() throws Exception {
		// Two hundred lines of description make the dialog scroll, so the 40-pixel offset can be
		// checked after recreation.
		playlist(new AudioItem(server.url("/a.mp3"), "A", "line\n".repeat(200), AudioItem.Type.FILE));
		Dialog d = info(0);
		d.<ScrollView>findViewById(R.id.scrollview).scrollTo(0, 40);
		host.controller.recreate();
		host.settle();
		audio = host.controller.get();
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && audio.showingTrackInfo);
		assertEquals(40, d.findViewById(R.id.scrollview).getScrollY());

		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK dismisses the dialog, and the one opened next is cancelled; both leave
		// showingTrackInfo false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing() || audio.showingTrackInfo);
		info(0).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing() || audio.showingTrackInfo);
	}
}
