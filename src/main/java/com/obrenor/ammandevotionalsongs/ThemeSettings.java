/*
 * The match is exact and case-sensitive, and a null name throws NullPointerException.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.Context;

/**
 * The app's theme, named by the app_theme string.
 */
public class ThemeSettings {
	boolean isTheme(Context context, String name) {
		return name.equals(context.getString(R.string.app_theme));
	}
}
