package com.obrenor.ammandevotionalsongs;

public class CacheItem {
  static CacheItem empty() {
    return new CacheItem();
  }
}
