/*
 * Runs one launch of the screen as a manual check. It prints what was sent and shown, draws the
 * window into a PNG, then copies the app's files back for the next run.
 */
package com.obrenor.ammandevotionalsongs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as its launcher would, with the host's part played by Host, prints what the
 * screen shows and writes a picture of it to target/start.png. The app's files are kept in
 * target/start-files between starts, so a second start loads the playlist the first one saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		File kept = new File("target/start-files");
		kept.mkdirs();
		// The files are copied in before launch, so the screen's LOAD can find a playlist saved by
		// an earlier run.
		copy(kept, host.app.getFilesDir());
		Audio75323 audio = host.launch();

		for (Intent intent : host.started) {
			System.out.println("Sent to a service (started or bound): " + intent.getAction());
		}
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			System.out.println("Broadcast: " + intent.getAction());
		}
		System.out.println("Playlist manager: " + Audio75323_PlaylistManager.readStatus(audio));
		System.out.println("Action bar: " + audio.getSupportActionBar().getTitle());
		ListAdapter rows = audio.getListAdapter();
		// The adapter is null when no playlist has reached the screen, and then no rows print.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			AudioItem item = (AudioItem) rows.getItem(i);
			System.out.println("Row " + i + ": " + item.getTitle() + " / " + item.getFirstDetail());
		}
		System.out.println("Status line: " + text(audio, R.id.track_title));
		System.out.println("Times: " + text(audio, R.id.time_current) + " / " + text(audio, R.id.time_total));
		System.out.println("Shows: " + (audio.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));

		View window = audio.getWindow().getDecorView();
		// NATIVE graphics mode makes the draw produce real pixels at the window's laid-out size.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream png = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Picture: target/start.png");

		// Pausing, stopping and settling before the copy lets anything the screen writes on stop
		// reach the kept files.
		host.controller.pause().stop();
		host.settle();
		copy(host.app.getFilesDir(), kept);
	}

	private static String text(Audio75323 audio, int id) {
		return ((TextView) audio.findViewById(id)).getText().toString();
	}

	private static void copy(File from, File to) throws Exception {
		// Only plain files are copied, replacing any with the same name; subdirectories are
		// skipped.
		for (File file : from.listFiles()) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
