/*
 * An IntentService that handles its queue on one worker thread, so downloads run strictly one
 * after another. Each request streams the response body into TO_PATH in 8 KB chunks. Each phase is
 * announced by a broadcast whose action ends in the result name and which carries the request's
 * extras. The volatile fields downloading and cancelled are shared between two threads: the main
 * thread, where onStartCommand raises the cancel flag, and the worker loop, which checks that flag
 * before every read.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL with the same FROM_URI stops the running download.
 */
public class FileDownloader extends IntentService {
  static final String CANCEL = "com.obrenor.ammandevotionalsongs.FileDownloader.action.CANCEL";

  private volatile String downloading;
  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A queued CANCEL would wait for the download it is meant to stop, so it acts here, on the
    // main thread.
    if (CANCEL.equals(intent.getAction()) && intent.getStringExtra(AudioCacheService.FROM_URI).equals(downloading)) {
      cancelled = true;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent) {
    // A CANCEL intent still lands in the queue after onStartCommand has already acted on it, so
    // nothing is left to do here.
    if (CANCEL.equals(intent.getAction())) {
      return;
    }
    String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
    String path = intent.getStringExtra(AudioCacheService.TO_PATH);
    // Reset for each request, so a cancel meant for an earlier download cannot stop this one.
    cancelled = false;
    downloading = uri;
    String result = "DOWNLOADED";
    String message = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra("com.obrenor.ammandevotionalsongs.extra.ACCEPT_HEADER"));
      // String.valueOf turns a missing content type into the text "null", and parameters after ';'
      // are dropped. For example, "audio/mpeg; charset=x" becomes "audio/mpeg".
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      // The request must carry this list. A rejected type goes straight to ERROR before
      // DOWNLOADING is ever broadcast, and nothing is written.
      if (intent.getStringArrayListExtra("com.obrenor.ammandevotionalsongs.extra.UNACCEPTABLE_MIME_TYPES").contains(type)) {
        result = "ERROR";
        message = "Unacceptable content type " + type + " from " + uri;
      } else {
        broadcast(intent, "DOWNLOADING", null);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
          byte[] buffer = new byte[8192];
          // The flag is tested before each read, so a cancel takes effect after the chunk in
          // progress and the loop exits with the result CANCELLED.
          for (int n; !cancelled && (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
          }
        }
        if (cancelled) {
          result = "CANCELLED";
        }
      }
    } catch (IOException e) {
      result = "ERROR";
      message = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      downloading = null;
    }
    // Any result other than DOWNLOADED removes whatever was written at TO_PATH, so a partial file
    // never stays behind under the cache path.
    if (!result.equals("DOWNLOADED")) {
      new File(path).delete();
    }
    broadcast(intent, result, message);
  }

  // The result goes out with the request's extras (FROM_URI, TO_PATH, AUTOPLAY).
  private void broadcast(Intent request, String result, String message) {
    sendBroadcast(new Intent("com.obrenor.ammandevotionalsongs.FileDownloader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request)
        .putExtra("com.obrenor.ammandevotionalsongs.extra.ERROR_MESSAGE", message));
  }
}
