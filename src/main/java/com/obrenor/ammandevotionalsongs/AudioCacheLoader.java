package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	protected void onHandleIntent(Intent intent) {
	}
}
