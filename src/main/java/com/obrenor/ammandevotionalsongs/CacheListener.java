/*
 * AudioCacheMap calls it from setState after the entry's new state has been stored.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Told by a CacheStore whenever one of its entries changes state.
 */
public interface CacheListener {
  void onStateChanged(String uri, CacheState state);
}
