package com.obrenor.ammandevotionalsongs;

import android.os.Binder;

public class CacheBinder extends Binder {
  CacheBinder(AudioCacheService service) {
  }
}
