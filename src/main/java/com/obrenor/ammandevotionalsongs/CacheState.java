/*
 * Names the stages of a cache entry. The download receiver and the delete callback move entries
 * between DOWNLOADING, DOWNLOADED, CANCELLED, ERROR and READY.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * State of one entry of the audio cache.
 */
public enum CacheState {
  NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
