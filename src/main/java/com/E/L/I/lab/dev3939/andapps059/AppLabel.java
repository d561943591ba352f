package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;

class AppLabel {

	// The screen's default source: the string resource of the app's name (0 if it has none).
	static int getSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	// What the screen shares when there is nothing playing to name: the source's name.
	static String getFallbackText(Context context, int sourceId) {
		if (sourceId != 0 && sourceId != -1) {
			return context.getString(sourceId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
