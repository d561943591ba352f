/*
 * Dismisses dialog 3 of the Audio151888 and shows a long toast saying that the track info is
 * unavailable.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.widget.Toast;

final class Audio151888NoTrackInfo implements Runnable {
	Audio151888NoTrackInfo(Audio151888 audio) {
		this.audio = audio;
	}
	
	@Override
	final
	public void run() {
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final private Audio151888 audio;
}
