package com.obrenor.ammandevotionalsongs;

public class FileDeleteTask extends BackgroundTask<String, Void, Boolean> {
  FileDeleteTask(DeleteCallback callback) {
  }

  protected Boolean doInBackground(String... paths) {
    return null;
  }
}
