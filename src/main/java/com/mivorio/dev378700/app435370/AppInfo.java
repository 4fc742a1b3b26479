/*
 * Resolves the app's name in two steps: getAccentColor returns the app_name string resource id,
 * and getAppName looks up whatever id it is given.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;

/** The app's name, for the "listening to" share text. */
public final class AppInfo {

	private AppInfo() {
	}

	/** The resource id of the app's name, handed back to getAppName. */
	public static int getAccentColor(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
