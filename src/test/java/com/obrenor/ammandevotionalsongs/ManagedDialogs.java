/*
 * Each override forwards to Activity's own method through a Direct reflector on realActivity. The
 * platform's managed-dialog code, with its create, prepare and saved-state steps, therefore runs
 * in place of ShadowActivity's.
 */
package com.obrenor.ammandevotionalsongs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (named in robolectric.properties): Android's own managed dialogs, which
 * Robolectric's ShadowActivity replaces. Each show prepares the dialog again, dismiss and remove
 * close it, and a recreated screen gets its open dialogs back.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	/**
	 * Mirrors Activity's signatures, and Direct sends each call to the real method rather than
	 * back into this shadow, which would recurse.
	 */
	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
