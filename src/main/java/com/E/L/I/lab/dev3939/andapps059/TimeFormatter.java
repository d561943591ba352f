/*
 * Turns a playback position in milliseconds into the clock text that the player's time labels
 * show.
 */
package com.E.L.I.lab.dev3939.andapps059;

import java.util.Locale;

class TimeFormatter {

	// "m:ss", or "h:mm:ss" from an hour on.
	static String format(int ms) {
		// Truncates to whole seconds: 3725000 ms gives "1:02:05", and 30000 ms gives "0:30".
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
