/*
 * Does nothing with the broadcasts it gets; its package-visible audio field is assigned from
 * outside and is not read here.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a reference to the Audio75323 activity in the audio field.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio75323 audio;

	public void onReceive(Context context, Intent intent) {
	}
}
