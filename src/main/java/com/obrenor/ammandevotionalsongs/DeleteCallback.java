/*
 * Runs after FileDeleteTask reports a delete that succeeded. The three steps run in this order, so
 * anything reacting to the DELETED broadcast already sees the entry not persisted and READY.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Once a cached file is deleted: marks its entry not persisted and READY and broadcasts DELETED.
 */
public class DeleteCallback {
  private final AudioCacheService service;
  private final String uri;
  private final String path;

  DeleteCallback(AudioCacheService service, String uri, String path) {
    this.service = service;
    this.uri = uri;
    this.path = path;
  }

  void onDeleted() {
    service.setPersisted(uri, false);
    service.setState(uri, CacheState.READY);
    service.broadcastDeleted(uri, path);
  }
}
