/*
 * Handles one request at a time on the IntentService worker thread. It takes the item and sound
 * type from the extras and picks the matching public folder and MediaStore flag. It then streams
 * the bytes into a file named after the item's URI, inserts a MediaStore row for that file and
 * points the system default of that type at the row. Each intent ends in exactly one broadcast
 * with the default category, and any exception from the network, the asset, the file or the
 * content resolver turns it into the error broadcast.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the public Ringtones,
 * Notifications or Alarms folder, registers it in MediaStore and makes it the default sound of
 * that type, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action name read or sent here starts with this, so senders and receivers
	 * must build the same full strings.
	 */
	private static final String PREFIX = "com.obrenor.ammandevotionalsongs.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// A missing extra means TYPE_RINGTONE, and any value other than notification or alarm
		// keeps the ringtone folder and flag.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Only the last segment of the URI names the file, so items whose URIs end in the same
			// name write to the same path.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory),
					new File(item.getUri()).getName());
			String mimeType;
			InputStream in;
			if (item.isRemote()) {
				URLConnection connection = new URL(item.getUri()).openConnection();
				in = connection.getInputStream();
				mimeType = connection.getContentType();
			} else {
				// Asset types are guessed from the extension and are null when it is unknown;
				// remote types come from the server's Content-Type header.
				mimeType = URLConnection.guessContentTypeFromName(file.getName());
				in = getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.getUri());
			}
			file.getParentFile().mkdirs();
			// Both streams close even when a read or write throws.
			try (in; OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(flag, true);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// The success broadcast carries the type so a receiver can tell which default changed.
			result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (Exception e) {
			result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
					getString(R.string.unable_to_set_sound, item.getTitle()));
		}
		sendBroadcast(result);
	}
}
