/*
 * Keeps entries in a map ordered by first insertion and keyed by URI. Every setter creates an
 * entry on first write, while reads of an unknown URI get a detached blank entry. The JSON
 * constructor rebuilds entries through that same path, and toJson writes them back. The listener
 * is not part of the JSON, so a copy rebuilt from text or a Parcel has none until setListener is
 * called.
 */
package com.obrenor.ammandevotionalsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URI, with the downloads in a folder on external storage. Its
 * JSON text is both its saved file and its Parcel form.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
  static final AudioCacheMap EMPTY = new AudioCacheMap();

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    public AudioCacheMap createFromParcel(Parcel in) {
      try {
        return new AudioCacheMap(in.readString());
      } catch (JSONException e) {
        // createFromParcel cannot throw a checked exception, so bad JSON text surfaces as
        // IllegalStateException.
        throw new IllegalStateException(e);
      }
    }

    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };

  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private CacheListener listener;

  AudioCacheMap() {
  }

  /**
   * Every entry needs path, state, progress and persisted, or the getters throw JSONException; a
   * state name that is not a CacheState constant makes valueOf throw IllegalArgumentException
   * instead.
   */
  AudioCacheMap(String json) throws JSONException {
    JSONObject entries = new JSONObject(json);
    for (Iterator<String> uris = entries.keys(); uris.hasNext();) {
      String uri = uris.next();
      JSONObject entry = entries.getJSONObject(uri);
      CacheItem item = item(uri);
      item.path = entry.getString("path");
      item.state = CacheState.valueOf(entry.getString("state"));
      item.progress = entry.getInt("progress");
      item.persisted = entry.getBoolean("persisted");
    }
  }

  String toJson() throws JSONException {
    JSONObject entries = new JSONObject();
    for (CacheItem item : items.values()) {
      entries.put(item.uri, new JSONObject().put("path", item.path).put("state", item.state.name())
          .put("progress", item.progress).put("persisted", item.persisted));
    }
    return entries.toString();
  }

  // The entry of the URI, added when there is none.
  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem(uri);
      items.put(uri, item);
    }
    return item;
  }

  public CacheItem getItem(String uri) {
    // An unknown URI gets a fresh blank entry that is not stored, so writes to it are lost and its
    // empty path makes hasItem false.
    return contains(uri) ? items.get(uri) : CacheItem.empty();
  }

  public String getCacheFolder() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obrenor.ammandevotionalsongs/cache").getPath();
  }

  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  public void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  public void setProgressAndState(String uri, int progress, CacheState state) {
    // Progress is stored before the state, so a listener told of the new state already sees the
    // new progress.
    setProgress(uri, progress);
    setState(uri, state);
  }

  public void setState(String uri, CacheState state) {
    item(uri).state = state;
    if (listener != null) {
      listener.onStateChanged(uri, state);
    }
  }

  public void setPath(String uri, String path) {
    item(uri).path = path;
  }

  public void setPersisted(String uri, boolean persisted) {
    item(uri).persisted = persisted;
  }

  public boolean contains(String uri) {
    return items.containsKey(uri);
  }

  public boolean hasItem(String uri) {
    return getPath(uri).length() > 0;
  }

  public CacheState getState(String uri) {
    return getItem(uri).state;
  }

  public String getPath(String uri) {
    return getItem(uri).path;
  }

  // Where to play the URI from: its downloaded file when that is there, else the URI itself.
  public String getSource(String uri) {
    // Example: an entry whose path exists on disk plays from that path; an empty path, or a path
    // whose file was deleted, falls back to the URI.
    return hasItem(uri) && new File(getPath(uri)).exists() ? getPath(uri) : uri;
  }

  public String createPath(String uri) {
    return new File(getCacheFolder(), Uri.encode(uri)).getPath();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    try {
      out.writeString(toJson());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
