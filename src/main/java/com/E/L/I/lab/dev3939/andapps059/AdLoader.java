package com.E.L.I.lab.dev3939.andapps059;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

// A stand-in for the ad service, which this build has no account for: it loads no ads and
// leaves the containers empty.
class AdLoader {
	private static final String TAG = "AdLoader";

	static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
		}
		Log.i(TAG, "no content ad for " + activity.getClass().getSimpleName());
	}

	// The screen came back to the front: a real service would refresh its ads here.
	static void onActivityRestart() {
		Log.i(TAG, "no ads to refresh");
	}
}
