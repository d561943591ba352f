package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888Closure18 implements Runnable {
	Audio151888Closure18(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void run() {
		audio.removeDialog(3);
		
		Audio151888.access$5300(audio);
		Audio151888.access$5500(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio151888.access$5100(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
	
	final private Audio151888 audio;
	
	final private AudioItem item;
}
