/*
 * AudioCacheLoaderReceiver attaches one of these to each newly loaded map. It holds the service
 * and passes each URI and its new state straight to broadcastStatusChange.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Broadcasts each state change of the cache map as AudioCacheService's STATUS_CHANGE.
 */
public class CacheMapListener implements CacheListener {
  private final AudioCacheService service;

  CacheMapListener(AudioCacheService service) {
    this.service = service;
  }

  public void onStateChanged(String uri, CacheState state) {
    service.broadcastStatusChange(uri, state);
  }
}
