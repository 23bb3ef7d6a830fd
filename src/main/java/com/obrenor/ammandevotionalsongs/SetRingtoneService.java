package com.obrenor.ammandevotionalsongs;

import android.app.IntentService;
import android.content.Intent;

public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	protected void onHandleIntent(Intent intent) {
	}
}
