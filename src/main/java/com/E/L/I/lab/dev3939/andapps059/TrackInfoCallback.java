package com.E.L.I.lab.dev3939.andapps059;

// Receives the tags a tag reader found, on the main thread; info is null when none could be read.
interface TrackInfoCallback {
	void onTrackInfoReceived(TrackInfo info);
}
