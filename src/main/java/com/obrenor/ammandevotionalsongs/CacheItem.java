/*
 * A mutable record that AudioCacheMap creates per URI and edits field by field; a new entry starts
 * with an empty path, state NONE, zero progress and not persisted.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * One entry of the audio cache: its source URI, the path of the downloaded copy, its state and
 * download progress, and whether the file is kept.
 */
public class CacheItem {
  final String uri;
  String path = "";
  CacheState state = CacheState.NONE;
  int progress;
  boolean persisted;

  CacheItem(String uri) {
    this.uri = uri;
  }

  /**
   * AudioCacheMap returns one of these for a URI it lacks, without storing it.
   */
  static CacheItem empty() {
    return new CacheItem("");
  }
}
