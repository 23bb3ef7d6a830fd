package com.obrenor.ammandevotionalsongs;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioCacheMap implements CacheStore, Parcelable {
  static final AudioCacheMap EMPTY = new AudioCacheMap();

  public CacheItem getItem(String uri) { return null; }
  public String getCacheFolder() { return null; }
  public void setListener(CacheListener listener) { }
  public void setProgress(String uri, int progress) { }
  public void setProgressAndState(String uri, int progress, CacheState state) { }
  public void setState(String uri, CacheState state) { }
  public void setPath(String uri, String path) { }
  public void setPersisted(String uri, boolean persisted) { }
  public boolean contains(String uri) { return false; }
  public boolean hasItem(String uri) { return false; }
  public CacheState getState(String uri) { return null; }
  public String getPath(String uri) { return null; }
  public String getSource(String uri) { return null; }
  public String createPath(String uri) { return null; }
  public int describeContents() { return 0; }
  public void writeToParcel(Parcel out, int flags) { }
}
