/*
 * Builds the agreement alert without showing it. The OK button has a null listener, so pressing it
 * only closes the dialog, and the caller shows the result.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The license agreement dialog.
 */
public class EulaDialog {
	static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text).setPositiveButton(android.R.string.ok, null).create();
	}
}
