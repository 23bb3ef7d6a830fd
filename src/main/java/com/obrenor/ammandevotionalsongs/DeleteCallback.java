package com.obrenor.ammandevotionalsongs;

public class DeleteCallback {
  DeleteCallback(AudioCacheService service, String uri, String path) {
  }
}
