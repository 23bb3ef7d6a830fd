/*
 * Shows a long toast for each ringtone result. RINGTONE_SET names the sound type through the
 * activity's getTypeName, ERROR shows the service's message text as sent, and every other action
 * is ignored.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.Toast;

/**
 * Registered in Audio75323.onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
 * unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio75323 audio;

	public SetRingtoneReceiver(Audio75323 audio) {
		this.audio = audio;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Each result is shown: which sound was set, or the service's message.
		if (!"com.obrenor.ammandevotionalsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			if ("com.obrenor.ammandevotionalsongs.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(audio, intent.getStringExtra(
						"com.obrenor.ammandevotionalsongs.SetRingtoneService.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// A result without a type extra is reported as a ringtone.
			int type = intent.getIntExtra("com.obrenor.ammandevotionalsongs.SetRingtoneService.RINGTONE_TYPE",
					RingtoneManager.TYPE_RINGTONE);
			Toast.makeText(audio, audio.getString(R.string.sound_set, audio.getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
}
