package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	TrackInfoCancelListener(Audio75323 audio) {
	}

	public void onCancel(DialogInterface dialog) {
	}
}
