/*
 * Drives AudioCacheService through Host, which delivers started intents and drains worker threads
 * until all is quiet, against a local Server that answers fixed paths. Each test sends request
 * intents, then checks the recorded broadcasts, in order, and the files on disk. Host creates the
 * service instance on first use and delivers every started intent to it. So calls made directly on
 * svc see the same state the intents change.
 */
package com.obrenor.ammandevotionalsongs;

import static com.obrenor.ammandevotionalsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The bytes both paths serve, so a download can be compared byte for byte.
	 */
	final byte[] mp3 = {1, 2, 3};
	Host host;
	Server server;
	AudioCacheService svc;
	String u;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// /page answers with a non-audio type so that downloading it fails.
		server = new Server().answer("/a.mp3", "audio/mpeg", mp3).answer("/page", "text/html", mp3);
		svc = host.service(AudioCacheService.class);
		u = server.url("/a.mp3");
	}

	@After
	public void tearDown() {
		server.close();
	}

	Intent in(String action, String uri) {
		// Every request carries FROM_URI; file requests pass null there and name the file in
		// FILENAME instead.
		return new Intent(action, null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri);
	}

	void send(Intent i) {
		host.app.startService(i);
		// After settle, the start and all work it triggered have finished, so the next assertion
		// sees the final broadcasts.
		host.settle();
	}

	void file(String action, String name) {
		send(in(action, null).putExtra(FILENAME, name));
	}

	List<String> statuses() {
		List<String> s = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// Only status-change broadcasts, in the order they were sent.
			if (STATUS_CHANGE_BROADCAST.equals(i.getAction())) s.add(i.getStringExtra(STATUS));
		}
		return s;
	}

	Intent last(String action) {
		Intent found = null;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// Later matches replace earlier ones, so the result is the last broadcast of that
			// action, or null when none was sent.
			if (action.equals(i.getAction())) found = i;
		}
		return found;
	}

	/**
	 * A first request runs QUEUED, DOWNLOADING, DOWNLOADED and persists the file at createPath. A
	 * second request for the same URI gets ALREADY_CACHED with the same path and keeps AUTOPLAY.
	 */
	@Test
	public void download() throws Exception {
		send(in(DOWNLOAD_REQUEST, u).putExtra(AUTOPLAY, true));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		Intent done = last(DOWNLOADED_BROADCAST);
		String path = done.getStringExtra(TO_PATH);
		assertEquals(svc.createPath(u), path);
		assertTrue(done.getBooleanExtra(AUTOPLAY, false));
		assertArrayEquals(mp3, Files.readAllBytes(new File(path).toPath()));
		assertTrue(svc.getItem(u).persisted);
		// Once persisted, getSource gives the local path instead of the URL.
		assertEquals(path, svc.getSource(u));

		send(in(DOWNLOAD_REQUEST, u).putExtra(AUTOPLAY, true));
		Intent again = last(ALREADY_CACHED_BROADCAST);
		assertEquals(path, again.getStringExtra(TO_PATH));
		assertTrue(again.getBooleanExtra(AUTOPLAY, false));
		assertEquals(CacheState.READY, svc.getState(u));
	}

	/**
	 * Holds a download in DOWNLOADING, cancels it, and checks that it ends CANCELLED with no file
	 * left.
	 */
	@Test
	public void cancel() throws Exception {
		Semaphore hold = new Semaphore(0);
		// The handler sends one of two promised bytes and then blocks on the semaphore, so the
		// transfer cannot finish before the cancel.
		String slow = server.handle("/slow", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, 2);
			OutputStream o = x.getResponseBody();
			o.write(1);
			o.flush();
			hold.acquireUninterruptibly();
			o.write(2);
			o.close();
		}).url("/slow");
		// Starts are delivered by hand rather than through settle, which would wait on the blocked
		// transfer.
		svc.onStartCommand(in(DOWNLOAD_REQUEST, slow), 0, 1);
		FileDownloader down = host.service(FileDownloader.class);
		down.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// Polls at most 500 times, 10 ms apart, about five seconds, running main-thread work each
		// time.
		for (int n = 0; n < 500 && svc.getState(slow) != CacheState.DOWNLOADING; n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		svc.cancelDownload(slow);
		// The intent queued after the cancel goes to the same downloader instance with start id 2.
		down.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// Freed only after the cancel, so the transfer ends while it is marked cancelled.
		hold.release();
		host.settle();
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
		assertFalse(new File(svc.getPath(slow)).exists());
	}

	/**
	 * After the delete, the entry stays READY but is no longer persisted, its source falls back to
	 * the URL and DELETED reports the removed path.
	 */
	@Test
	public void delete() {
		send(in(DOWNLOAD_REQUEST, u));
		String path = svc.getPath(u);
		// Offline: removing the local copy needs no network.
		try (MockedStatic<NetworkChecker> offline = mockStatic(NetworkChecker.class)) {
			send(in("com.obrenor.ammandevotionalsongs.AudioCache.action.DELETE", u));
		}
		assertFalse(new File(path).exists());
		assertEquals(path, last(DELETED_BROADCAST).getStringExtra(TO_PATH));
		assertEquals(CacheState.READY, svc.getState(u));
		assertFalse(svc.getItem(u).persisted);
		assertEquals(u, svc.getSource(u));
	}

	/**
	 * A null FILENAME means DEFAULT_CACHE_FILENAME. Loading builds a new store with the same
	 * paths, the DOWNLOADED state and the persisted flag.
	 */
	@Test
	public void saveAndLoad() {
		send(in(DOWNLOAD_REQUEST, u));
		file(SAVE_REQUEST, null);
		assertEquals(DEFAULT_CACHE_FILENAME, last(SAVED_BROADCAST).getStringExtra(FILENAME));
		CacheStore before = svc.cacheMap;
		file(LOAD_REQUEST, null);
		assertEquals(DEFAULT_CACHE_FILENAME, last(LOADED_BROADCAST).getStringExtra(FILENAME));
		// A different object shows the store was read back, not kept.
		assertNotSame(before, svc.cacheMap);
		assertEquals(before.getPath(u), svc.getPath(u));
		assertEquals(CacheState.DOWNLOADED, svc.getState(u));
		assertTrue(svc.getItem(u).persisted);
	}

	/**
	 * Saves empty stores as a and b, makes a current and downloads into it. Switching to b saves a
	 * first, so b lacks the URI and loading a brings it back.
	 */
	@Test
	public void requestLoadSavesFirst() {
		file(SAVE_REQUEST, "a");
		file(SAVE_REQUEST, "b");
		file(LOAD_REQUEST, "a");
		send(in(DOWNLOAD_REQUEST, u));
		svc.requestLoad("b");
		host.settle();
		// The last save names a, the file that was current when the switch began.
		assertEquals("a", last(SAVED_BROADCAST).getStringExtra(FILENAME));
		assertEquals("b", svc.cacheFileName);
		assertFalse(svc.contains(u));
		svc.requestLoad("a");
		host.settle();
		assertTrue(svc.hasItem(u));
	}

	/**
	 * Binds AudioCacheConnection for a launched screen and checks that the activity ends up
	 * holding this service instance.
	 */
	@Test
	public void bind() throws Exception {
		Audio75323 a = host.launch();
		// Host registers only AudioService's binder, so this one is registered here.
		shadowOf(host.app).setComponentNameAndServiceForBindService(
				new ComponentName(host.app, AudioCacheService.class), svc.onBind(null));
		// The host hands bind intents to onStartCommand too, and that needs an action.
		host.app.bindService(in(RESTORE_REQUEST, null), new AudioCacheConnection(a), Context.BIND_AUTO_CREATE);
		host.settle();
		assertSame(svc, a.audioCacheService);
	}

	/**
	 * A text/html answer ends in ERROR with the content type in FILE and no file left. Loading a
	 * missing cache file sends ERROR with an empty FILE and no LOADED, leaves cacheFileName empty
	 * and clears loading.
	 */
	@Test
	public void errors() {
		String page = server.url("/page");
		send(in(DOWNLOAD_REQUEST, page));
		assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses());
		assertTrue(last(ERROR_BROADCAST).getStringExtra(FILE).contains("text/html"));
		assertFalse(new File(svc.getPath(page)).exists());

		file(LOAD_REQUEST, "missing");
		assertNull(last(LOADED_BROADCAST));
		assertEquals("", last(ERROR_BROADCAST).getStringExtra(FILE));
		assertEquals("", svc.cacheFileName);
		assertFalse(svc.loading);
	}
}
