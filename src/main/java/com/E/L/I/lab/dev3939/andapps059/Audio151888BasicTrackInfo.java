/*
 * Opens an Audio151888's track info dialog from the item's own title and description, after
 * closing dialog 3 and dropping the pending track and task. The other text fields are blanked and
 * the scroll offset is set to 0.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888BasicTrackInfo implements Runnable {
	Audio151888BasicTrackInfo(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void run() {
		audio.removeDialog(3);
		
		audio.pendingTrack = null;
		audio.pendingTask = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
	
	final private Audio151888 audio;
	
	final private AudioItem item;
}
