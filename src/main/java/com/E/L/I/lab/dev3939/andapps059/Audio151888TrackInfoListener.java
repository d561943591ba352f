/*
 * Handles looked-up track info for one item of an Audio151888. It closes dialog 3 and clears the
 * pending track, fills the dialog fields from the item and the result, then clears the pending
 * task and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888TrackInfoListener implements TrackInfoCallback {
	Audio151888TrackInfoListener(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		audio.pendingTrack = null;
		
		audio.trackInfoTitle = item.title;
		
		// A null result gives empty artist, album and year instead of null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.pendingTask = null;
		
		audio.showDialog(2);
	}
	
	final
	private Audio151888 audio;
	
	final
	private AudioItem item;
}
