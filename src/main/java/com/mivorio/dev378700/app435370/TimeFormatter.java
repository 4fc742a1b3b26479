/*
 * Formats a millisecond play time as clock text using integer arithmetic.
 */
package com.mivorio.dev378700.app435370;

import java.util.Locale;

/** Play times as the screens show them: m:ss, and h:mm:ss from an hour on. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int ms) {
		// Truncates, so 3,725,999 ms gives 3725 s, which is 1 h 2 min 5 s shown as "1:02:05";
		// 65,000 ms gives "1:05".
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
