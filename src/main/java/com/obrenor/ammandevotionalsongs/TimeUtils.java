/*
 * Stateless integer arithmetic, where fractions of a second are dropped.
 */
package com.obrenor.ammandevotionalsongs;

import java.util.Locale;

/**
 * Formats playback times for the screen.
 */
public class TimeUtils {
	// Formats milliseconds as m:ss, or h:mm:ss from one hour on.
	static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		// Example: 3661000 ms is 3661 s, which gives 1 hour, 1 minute and 1 second, so "1:01:01".
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
