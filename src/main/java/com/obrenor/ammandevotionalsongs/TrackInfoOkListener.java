package com.obrenor.ammandevotionalsongs;

import android.content.DialogInterface;

public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	TrackInfoOkListener(Audio75323 audio) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
