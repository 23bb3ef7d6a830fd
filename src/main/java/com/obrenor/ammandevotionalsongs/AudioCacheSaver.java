package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	protected void onHandleIntent(Intent intent) {
	}
}
