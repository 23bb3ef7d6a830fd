/*
 * Takes the file path as the first argument. Only a delete that returns true reaches the callback,
 * so a failed delete leaves the cache entry exactly as it was.
 */
package com.obrenor.ammandevotionalsongs;

import java.io.File;

/**
 * Deletes a cached file in the background, then tells its DeleteCallback.
 */
public class FileDeleteTask extends BackgroundTask<String, Void, Boolean> {
  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  protected void onPostExecute(Boolean deleted) {
    if (deleted) {
      callback.onDeleted();
    }
  }
}
