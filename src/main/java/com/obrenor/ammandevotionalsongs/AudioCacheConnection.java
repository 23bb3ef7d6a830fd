/*
 * Both callbacks write straight into the screen's audioCacheService field, so that field is null
 * before binding and after the service goes away.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio75323 to AudioCacheService: sets the screen's audioCacheService while bound.
 */
public class AudioCacheConnection implements ServiceConnection {
  private final Audio75323 audio;

  AudioCacheConnection(Audio75323 audio) {
    this.audio = audio;
  }

  public void onServiceConnected(ComponentName name, IBinder binder) {
    // The cast needs the binder the service returns to be a CacheBinder.
    audio.audioCacheService = ((CacheBinder) binder).getService();
  }

  public void onServiceDisconnected(ComponentName name) {
    audio.audioCacheService = null;
  }
}
