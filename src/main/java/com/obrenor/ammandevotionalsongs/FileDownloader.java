package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	protected void onHandleIntent(Intent intent) {
	}
}
