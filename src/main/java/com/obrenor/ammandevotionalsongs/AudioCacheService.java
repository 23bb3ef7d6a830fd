/*
 * Keeps a cache of downloaded audio files behind the CacheStore interface and runs the work in
 * other services started by intent: FileDownloader fetches files, AudioCacheSaver writes the cache
 * map to a file and AudioCacheLoader reads it back. Results come back as broadcasts to three
 * receivers registered in onCreate, and the service sends its own broadcasts to clients. Clients
 * reach it through start commands or through the binder from onBind. Most CacheStore calls pass
 * straight through to cacheMap and return neutral values once onDestroy has set it to null. A load
 * of a different cache file waits on a save of the current one, through pendingFileName.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

  /**
   * Intent extra keys and action names. The action and broadcast strings must match the receivers'
   * filters exactly, or the intents are never delivered.
   */
  public static final String STATUS = "com.obrenor.ammandevotionalsongs.extra.STATUS";
  public static final String FILE = "com.obrenor.ammandevotionalsongs.extra.FILE";

  public static final String RESTORE_REQUEST = "com.obrenor.ammandevotionalsongs.AudioCache.action.START";
  public static final String SAVE_REQUEST = "com.obrenor.ammandevotionalsongs.AudioCache.action.SAVE_CACHE";
  public static final String LOAD_REQUEST = "com.obrenor.ammandevotionalsongs.AudioCache.action.LOAD_CACHE";
  public static final String SAVED_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.SAVED";
  public static final String LOADED_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.LOADED";

  public static final String DOWNLOAD_REQUEST = "com.obrenor.ammandevotionalsongs.AudioCache.action.DOWNLOAD";
  public static final String DOWNLOADED_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.DOWNLOADED";
  public static final String DOWNLOADING_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.DOWNLOADING";
  public static final String ALREADY_CACHED_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String DELETED_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.DELETED";
  public static final String ERROR_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.ERROR";
  public static final String STATUS_CHANGE_BROADCAST = "com.obrenor.ammandevotionalsongs.AudioCache.broadcast.STATUS_CHANGE";

  public static final String FROM_URI = "com.obrenor.ammandevotionalsongs.extra.FROM_URI";
  public static final String TO_PATH = "com.obrenor.ammandevotionalsongs.extra.TO_PATH";
  public static final String FILENAME = "com.obrenor.ammandevotionalsongs.extra.FILENAME";
  public static final String AUTOPLAY = "com.obrenor.ammandevotionalsongs.extra.AUTOPLAY";

  public static final String DEFAULT_CACHE_FILENAME = "com.andromo.dev535372.app506526_cache.dat";

  private final Handler handler = new Handler();

  /**
   * Name of the cache file in use. An empty value means none, and then requestLoad loads at once
   * without saving first.
   */
  String cacheFileName = "";
  /**
   * File that requestLoad asked for while the current cache still had to be saved first; loadCache
   * clears it when that file starts loading.
   */
  String pendingFileName = "";
  /**
   * Backing store for every delegating method. onCreate replaces it if it is null or
   * AudioCacheMap.EMPTY, and onDestroy sets it to null.
   */
  CacheStore cacheMap = new AudioCacheMap();

  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * The in-progress flags and names are set when a save or load starts and reset in onCreate and
   * onDestroy. The names are also what stops a second request for the same file.
   */
  boolean saving;
  boolean loading;
  String savingFileName;
  String loadingFileName;

  /**
   * Does nothing for a null or empty name, with no map, or when savingFileName already equals
   * fileName. Asking twice to save "a.dat" therefore starts AudioCacheSaver only once until
   * savingFileName is reset. The cast means cacheMap must be an AudioCacheMap here.
   */
  private void saveCache(String fileName) {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && (!fileName.equals(savingFileName))) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra("com.obrenor.ammandevotionalsongs.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
      intent.putExtra("com.obrenor.ammandevotionalsongs.extra.FILENAME", fileName);
      saving = true;
      savingFileName = fileName;
      startService(intent);
    }
  }

  /**
   * This delegating method and the ones like it return a fallback (empty item, "", false, NONE) or
   * do nothing when cacheMap is null, which is the case after onDestroy.
   */
  @Override
  public final CacheItem getItem(String uri) {
    if (cacheMap != null) {
      return this.cacheMap.getItem(uri);
    }
    return CacheItem.empty();
  }

  @Override
  public final String getCacheFolder() {
    if (cacheMap != null) {
      return this.cacheMap.getCacheFolder();
    }
    return "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setProgress(String uri, int progress) {
    if (cacheMap != null) {
      this.cacheMap.setProgress(uri, progress);
    }
  }

  @Override
  public final void setProgressAndState(String uri, int progress, CacheState state) {
    if (cacheMap != null) {
      this.cacheMap.setProgressAndState(uri, progress, state);
    }
  }

  @Override
  public final void setState(String uri, CacheState state) {
    if (cacheMap != null) {
      this.cacheMap.setState(uri, state);
    }
  }

  @Override
  public final void setPath(String uri, String path) {
    if (cacheMap != null) {
      this.cacheMap.setPath(uri, path);
    }
  }

  /**
   * Every broadcast here adds the DEFAULT category, so a receiver's filter must list that category
   * as well as the action.
   */
  final void broadcastDownloaded(String uri, String path, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction(DOWNLOADED_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FROM_URI, uri);
    intent.putExtra(TO_PATH, path);
    intent.putExtra(AUTOPLAY, autoplay);
    sendBroadcast(intent);
  }

  @Override
  public final void setPersisted(String uri, boolean persisted) {
    if (cacheMap != null) {
      this.cacheMap.setPersisted(uri, persisted);
    }
  }

  /**
   * Returns true if the item is already on disk or a download was started. It returns false for a
   * null or empty uri, no map, or no network.
   */
  public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay) {
    if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
      // A cache hit needs overwrite false, a known uri and an existing file. Then the item is set
      // to READY and ALREADY_CACHED is broadcast with no network check. If the file was removed
      // from disk, the code falls through and downloads it again.
      if ((!overwrite) && (cacheMap.hasItem(uri))) {
        String path = cacheMap.getPath(uri);
        if (new File(path).exists()) {
          cacheMap.setState(uri, CacheState.READY);
          Intent intent = new Intent();
          intent.setAction(ALREADY_CACHED_BROADCAST);
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra(FROM_URI, uri);
          intent.putExtra(TO_PATH, path);
          intent.putExtra(AUTOPLAY, autoplay);
          sendBroadcast(intent);
          return true;
        }
      }

      // The network check comes after the cache hit, so cached items still play offline.
      if (!NetworkChecker.isAvailable()) {
        return false;
      }

      // The item is marked QUEUED and given a fresh path before FileDownloader starts, so TO_PATH
      // below reads the new path. mkdirs makes sure the cache folder exists before the downloader
      // writes to it.
      cacheMap.setState(uri, CacheState.QUEUED);
      (new File(cacheMap.getCacheFolder())).mkdirs();
      String newPath = cacheMap.createPath(uri);
      cacheMap.setPath(uri, newPath);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra(FROM_URI, uri);
      intent.putExtra(TO_PATH, cacheMap.getPath(uri));
      intent.putExtra("com.obrenor.ammandevotionalsongs.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra(AUTOPLAY, autoplay);

      intent.putExtra("com.obrenor.ammandevotionalsongs.extra.OVERWRITE", false);
      // The downloader is told to refuse text/html replies, which keeps an HTML page from being
      // stored as audio.
      ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.obrenor.ammandevotionalsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      startService(intent);
      return true;
    }
    return false;
  }

  /**
   * Puts an empty FILE extra, so a receiver reading FILE gets "" rather than null.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILE, "");
    sendBroadcast(intent);
  }

  /**
   * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
   */
  final void broadcastStatusChange(String file, CacheState state) {
    Intent intent = new Intent();
    intent.setAction(STATUS_CHANGE_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(STATUS, state.name());
    intent.putExtra(FILE, file);
    sendBroadcast(intent);
  }

  final void broadcastDownloading(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction(DOWNLOADING_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FROM_URI, uri);
    intent.putExtra(TO_PATH, path);
    sendBroadcast(intent);
  }

  @Override
  public final boolean contains(String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.contains(uri);
    }
    return false;
  }

  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction(DELETED_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FROM_URI, uri);
    intent.putExtra(TO_PATH, path);
    sendBroadcast(intent);
  }

  @Override
  public final boolean hasItem(String uri) {
    if (cacheMap != null) {
      return cacheMap.hasItem(uri);
    }
    return false;
  }

  @Override
  public final CacheState getState(String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getState(uri);
    }
    return CacheState.NONE;
  }

  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obrenor.ammandevotionalsongs.extra.ERROR_MESSAGE", message);
    intent.putExtra(FILE, file);
    sendBroadcast(intent);
  }

  CacheListener listener;

  @Override
  public final String getPath(String uri) {
    if (cacheMap != null) {
      return cacheMap.getPath(uri);
    }
    return "";
  }

  @Override
  public final String getSource(String uri) {
    if (cacheMap != null) {
      return cacheMap.getSource(uri);
    }
    return "";
  }

  @Override
  public final String createPath(String uri) {
    if (cacheMap != null) {
      return cacheMap.createPath(uri);
    }
    return "";
  }

  /**
   * Uses the same guard as saveCache, but against loadingFileName. Starting the pending file
   * clears pendingFileName, so it is not loaded twice.
   */
  final void loadCache(String fileName) {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && (!fileName.equals(loadingFileName))) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(FILENAME, fileName);
      loading = true;
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * Example: with cacheFileName "a" and a request for "b", pendingFileName becomes "b" and "a" is
   * saved. A request for "a" instead only clears any pending file. With cacheFileName empty, "b"
   * loads at once.
   */
  public final void requestLoad(String fileName) {
    if ((fileName != null) && (fileName.length() > 0)) {
      if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
        loadCache(fileName);
      } else if (fileName.equals(cacheFileName)) {
        pendingFileName = "";
      } else {
        // save the current cache first; the pending file is loaded once saving finishes
        pendingFileName = fileName;
        saveCache(cacheFileName);
      }
    }
  }

  /**
   * A QUEUED item returns without sending anything. Only a DOWNLOADING item sends FileDownloader
   * the cancel action for its uri, and any other state does nothing.
   */
  public final void cancelDownload(String uri) {
    if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
      CacheState state = cacheMap.getState(uri);
      if (state == CacheState.QUEUED) {
        return;
      }

      if (state == CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.obrenor.ammandevotionalsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(FROM_URI, uri);
        startService(intent);
      }
    }
  }

  /**
   * Returns true for any known item, even one with an empty path, in which case nothing changes.
   * An existing file is deleted off the calling thread by FileDeleteTask, and DeleteCallback gets
   * the uri and path for the follow-up.
   */
  public final boolean deleteItem(String uri) {
    if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && (cacheMap.hasItem(uri))) {
      String path = cacheMap.getPath(uri);
      if ((path != null) && (path.length() > 0)) {
        if (new File(path).exists()) {
          new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
        } else {
          cacheMap.setPersisted(uri, false);
          cacheMap.setState(uri, CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  final void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(SAVED_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILENAME, fileName);
    sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(LOADED_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILENAME, fileName);
    sendBroadcast(intent);
  }

  /**
   * The cancelled action is written out here because no constant holds it.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.obrenor.ammandevotionalsongs.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILENAME, fileName);
    sendBroadcast(intent);
  }

  final void broadcastFileError(String file) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(FILE, file);
    sendBroadcast(intent);
  }

  /**
   * Each bind returns a new CacheBinder that wraps this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new CacheBinder(this);
  }

  /**
   * From API 33 the flag overload is used with RECEIVER_NOT_EXPORTED, so only broadcasts from this
   * app reach these receivers. Older versions use the plain overload.
   */
  private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onCreate() {
    // The EMPTY sentinel is swapped for a real map so that the listener and later writes do not go
    // to a shared placeholder.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap();
    }

    // CacheMapListener lets the service learn about changes the map makes to items.
    this.cacheMap.setListener(new CacheMapListener(this));

    // Each receiver is created and registered only if its field is null, which keeps it from being
    // registered twice. The saving and loading state is reset at the same point, because results
    // from a save or load started earlier can no longer arrive.
    if (this.downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver(this);
      if (this.downloaderReceiver != null) {
        registerInternalReceiver(this.downloaderReceiver, intentFilter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver(this);
      if (this.saverReceiver != null) {
        registerInternalReceiver(this.saverReceiver, intentFilter);
        this.saving = false;
        this.savingFileName = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.obrenor.ammandevotionalsongs.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (this.loaderReceiver != null) {
        registerInternalReceiver(this.loaderReceiver, intentFilter);
        this.loading = false;
        this.loadingFileName = "";
      }
    }
  }

  /**
   * The receivers are unregistered before the final save, and savingFileName is cleared. That way
   * saveCache's guard cannot skip the save, and its result broadcast is not handled by a service
   * that is going away.
   */
  @Override
  public void onDestroy() {
    if (this.downloaderReceiver != null) {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null) {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.loadingFileName = "";
    }

    // This must run before cacheMap is set to null, because saveCache needs the map and sends it
    // to AudioCacheSaver. An empty cacheFileName skips the save.
    saveCache(cacheFileName);

    if (cacheMap != null) {
      this.cacheMap.setListener(null);
    }
    this.cacheMap = null;
  }

  /**
   * Save and load use DEFAULT_CACHE_FILENAME when FILENAME is missing or empty. Restore and
   * set-item requests do nothing beyond starting the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(RESTORE_REQUEST))
      return START_NOT_STICKY;

    if (action.equals(SAVE_REQUEST)) {
      String fileName = intent.getStringExtra(FILENAME);
      if ((fileName == null) || (fileName.length() == 0))
        fileName = DEFAULT_CACHE_FILENAME;
      saveCache(fileName);
    } else if (action.equals(LOAD_REQUEST)) {
      String fileName = intent.getStringExtra(FILENAME);
      if ((fileName == null) || (fileName.length() == 0))
        fileName = DEFAULT_CACHE_FILENAME;
      loadCache(fileName);
    } else if (action.equals("com.obrenor.ammandevotionalsongs.AudioCache.action.SET_ITEM")) {
      return START_NOT_STICKY;
    } else if (action.equals(DOWNLOAD_REQUEST)) {
      // OVERWRITE defaults to false, so a plain download request reuses a cached file that still
      // exists.
      downloadItem(intent.getStringExtra(FROM_URI), intent.getBooleanExtra("com.obrenor.ammandevotionalsongs.extra.OVERWRITE", false), intent.getBooleanExtra(AUTOPLAY, false));
    } else if (action.equals("com.obrenor.ammandevotionalsongs.AudioCache.action.DELETE")) {
      deleteItem(intent.getStringExtra(FROM_URI));
    }
    // START_NOT_STICKY means the system does not restart the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

}
