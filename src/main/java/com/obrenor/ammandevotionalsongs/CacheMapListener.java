package com.obrenor.ammandevotionalsongs;

public class CacheMapListener implements CacheListener {
  CacheMapListener(AudioCacheService service) {
  }

  public void onStateChanged(String uri, CacheState state) {
  }
}
