/*
 * Applies AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts to AudioCacheService's fields.
 * Each result counts only for the file named in loadingFileName, and each one that counts ends the
 * load by clearing loading and loadingFileName.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

  /**
   * Receives the results of the AudioCacheLoader service started by loadCache.
   */
  final AudioCacheService service;

  public AudioCacheLoaderReceiver(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
      String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
      // Only the result for the file currently being loaded is applied. Stale or unrelated results
      // are dropped.
      if ((fileName != null) && (fileName.equals(this.service.loadingFileName)))
      {
        this.service.cacheFileName = fileName;
        // The map read from the intent replaces the whole cache, so the listener has to be
        // attached to the new instance below.
        this.service.cacheMap = ((AudioCacheMap)intent.getParcelableExtra("com.obrenor.ammandevotionalsongs.extra.AUDIO_CACHE"));
        // A file that was queued as pending and has now been loaded is taken off the queue, so a
        // later save result does not load it a second time.
        if (fileName.equals(this.service.pendingFileName))
          this.service.pendingFileName = "";
        this.service.cacheMap.setListener(new CacheMapListener(this.service));
        // Listeners hear of the new file while loading is still true; the flags are cleared just
        // after.
        this.service.broadcastLoaded(fileName);
        this.service.loading = false;
        this.service.loadingFileName = "";
      }
    } else if ("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
      String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
      if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
        this.service.broadcastCancelled(fileName);
        this.service.loading = false;
        this.service.loadingFileName = "";
      }
    } else if ("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
      String fileName = intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME");
      if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
        // An error is reported without the file name and also leaves the current map in place.
        this.service.broadcastError();
        this.service.loading = false;
        this.service.loadingFileName = "";
      }
    }
  }
}
