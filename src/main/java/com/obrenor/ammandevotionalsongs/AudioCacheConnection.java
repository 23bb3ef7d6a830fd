package com.obrenor.ammandevotionalsongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioCacheConnection implements ServiceConnection {
  AudioCacheConnection(Audio75323 audio) {
  }

  public void onServiceConnected(ComponentName name, IBinder binder) {
  }

  public void onServiceDisconnected(ComponentName name) {
  }
}
