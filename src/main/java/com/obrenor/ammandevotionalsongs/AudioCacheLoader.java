/*
 * Runs on the IntentService worker thread, one intent at a time, so reading the file never blocks
 * the main thread.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the audio cache map from the app's files under the FILENAME extra, then broadcasts LOADED
 * with the map, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
    Intent result = new Intent("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.LOADED");
    try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
      // The buffer is sized from the file's length, so readFully takes the whole file at once; a
      // missing file already fails in openFileInput.
      byte[] json = new byte[(int) getFileStreamPath(fileName).length()];
      in.readFully(json);
      result.putExtra("com.obrenor.ammandevotionalsongs.extra.AUDIO_CACHE", new AudioCacheMap(new String(json, StandardCharsets.UTF_8)));
    } catch (IOException | JSONException e) {
      // The failed result reuses the same intent with only its action changed, so it carries no
      // map.
      result.setAction("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // The file name is echoed back so the receiver can match the result against the file it is
    // waiting for.
    result.putExtra(AudioCacheService.FILENAME, fileName);
    sendBroadcast(result);
  }
}
