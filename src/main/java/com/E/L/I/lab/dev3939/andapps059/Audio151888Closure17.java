package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888Closure17 implements TrackInfoCallback {
	Audio151888Closure17(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		Audio151888.access$5300(audio);
		
		audio.trackInfoTitle = item.title;
		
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
		
		Audio151888.access$5100(audio);
		
		audio.showingTrackInfo = true;
		
		Audio151888.access$5500(audio);
		
		audio.showDialog(2);
	}
	
	final
	private Audio151888 audio;
	
	final
	private AudioItem item;
}
