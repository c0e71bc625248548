/*
 * Reads the adaptive-columns setting and the upright screen width that the track grid uses to
 * choose its column count.
 */
package com.ralmevel.nazapp;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen helpers for the track grid.
 */
final class ScreenUtils {
	/** Key of the settings screen's adaptive columns preference. */
	static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

	/**
	 * Only static helpers live here, and the private constructor blocks instances.
	 */
	private ScreenUtils() {
	}

	/** Whether the user lets the grid adapt its columns to the width (on by default). */
	static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
	}

	/** The width in pixels of the screen held upright: the smaller side of the display. */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 display gives 1080 whether it is held upright or in
		// landscape.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
