package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	TrackInfoProgressCancelListener(Audio75323 audio) {
	}

	public void onCancel(DialogInterface dialog) {
	}
}
