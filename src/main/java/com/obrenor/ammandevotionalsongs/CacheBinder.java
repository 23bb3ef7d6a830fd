/*
 * Hands the AudioCacheService it was built with to bound clients; AudioCacheConnection casts the
 * IBinder to this class to reach it.
 */
package com.obrenor.ammandevotionalsongs;

import android.os.Binder;

/**
 * AudioCacheService's binder: gives bound clients the service itself.
 */
public class CacheBinder extends Binder {
  private final AudioCacheService service;

  CacheBinder(AudioCacheService service) {
    this.service = service;
  }

  AudioCacheService getService() {
    return service;
  }
}
