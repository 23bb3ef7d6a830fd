/*
 * Every call is keyed by the source URI string. An entry holds a local path, a state, a progress
 * value and a persisted flag, and setProgressAndState changes progress and state in one call. The
 * receiver checks contains before it changes a state, so URIs the store does not hold are never
 * created there.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * The audio cache's entries, one per source URI: where the downloaded copy lives, its state and
 * progress, and whether the file is kept.
 */
public interface CacheStore {
  CacheItem getItem(String uri);

  String getCacheFolder();

  void setListener(CacheListener listener);

  void setProgress(String uri, int progress);

  void setProgressAndState(String uri, int progress, CacheState state);

  void setState(String uri, CacheState state);

  void setPath(String uri, String path);

  void setPersisted(String uri, boolean persisted);

  boolean contains(String uri);

  boolean hasItem(String uri);

  CacheState getState(String uri);

  String getPath(String uri);

  String getSource(String uri);

  String createPath(String uri);
}
