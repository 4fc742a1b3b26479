/*
 * Reads the player type from the default shared preferences and falls back to STREAM when none is
 * stored.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app-wide settings kept in the default shared preferences. */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "playerType";

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
