package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888Closure16 implements MetadataFetchTask.ResultListener {
	Audio151888Closure16(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void onStreamMetadataReceived(StreamMetadata metadata) {
		Audio151888.access$3300(audio, item, metadata);
	}
	
	@Override
	final
	public void onError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
	
	final
	private Audio151888 audio;
	
	final
	private AudioItem item;
}
