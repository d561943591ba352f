/*
 * Reads which player type the user chose from this class's private preferences file, or STREAM
 * when none is stored.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.content.SharedPreferences;

class PodcastPreferences {
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps059.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
