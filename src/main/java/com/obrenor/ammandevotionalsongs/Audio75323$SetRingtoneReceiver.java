package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in Audio75323.onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
 * unregistered in onStop.
 */
public class Audio75323$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio75323 audio;

	public Audio75323$SetRingtoneReceiver(Audio75323 audio) {
		this.audio = audio;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"com.obrenor.ammandevotionalsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.obrenor.ammandevotionalsongs.SetRingtoneService.ERROR".equals(action);
		}
	}
}
