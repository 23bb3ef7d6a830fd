/*
 * Static, stateless helpers that screens call to set up their ActionBarSherlock bar: the title,
 * home-as-up, the background colour and Home handling.
 */
package com.obrenor.ammandevotionalsongs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and section helpers for the app's screens. This app has one section, index 0, named
 * after the app.
 */
public class UiHelper {
	static int getSectionIndex(Activity activity) {
		// Always 0, whatever the activity.
		return 0;
	}

	static String getSectionTitle(Context context, int sectionIndex) {
		return context.getString(R.string.app_name);
	}

	static void applySection(Activity activity, ActionBar actionBar, int sectionIndex) {
		actionBar.setTitle(getSectionTitle(activity, sectionIndex));
	}

	// The classic theme keeps the bar's own look; every theme shows the title.
	static void configureActionBar(ActionBar actionBar, boolean homeAsUp, boolean classic) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// The title is shown whatever classic is.
		actionBar.setDisplayShowTitleEnabled(true);
	}

	static void styleActionBar(ActionBar actionBar, int sectionIndex) {
		// A null bar is skipped without error.
		if (actionBar != null) {
			// The colour is read through the bar's themed context.
			actionBar.setBackgroundDrawable(new ColorDrawable(actionBar.getThemedContext()
					.getResources().getColor(R.color.action_bar)));
		}
	}

	// Home goes back by closing the screen; other items are not handled here.
	static boolean handleMenuItem(Activity activity, MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			activity.finish();
			// True marks the item as consumed; false lets the caller handle it.
			return true;
		}
		return false;
	}
}
