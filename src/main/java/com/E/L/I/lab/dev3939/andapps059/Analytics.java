package com.E.L.I.lab.dev3939.andapps059;

import android.util.Log;

// A stand-in for the analytics service, which this build has no account for: it records each
// event to the log.
class Analytics {
	private static final String TAG = "Analytics";

	static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label);
	}
}
