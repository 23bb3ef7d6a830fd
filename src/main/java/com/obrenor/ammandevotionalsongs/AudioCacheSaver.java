/*
 * Runs on the IntentService worker thread, one save at a time; AudioCacheSaverReceiver accepts the
 * result only for the file it is saving.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map to the app's files under the FILENAME extra, then broadcasts SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
    // The intent has to carry the map, because it is used directly below.
    AudioCacheMap map = intent.getParcelableExtra("com.obrenor.ammandevotionalsongs.extra.AUDIO_CACHE");
    Intent result = new Intent("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.SAVED");
    // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
    try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
      out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      // A write or JSON failure keeps the file name but switches the action, so the receiver can
      // tell which save failed.
      result.setAction("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(AudioCacheService.FILENAME, fileName);
    sendBroadcast(result);
  }
}
