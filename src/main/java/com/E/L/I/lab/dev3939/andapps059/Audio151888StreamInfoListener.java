/*
 * Forwards metadata fetch results for one item to an Audio151888. Received metadata goes to
 * showTrackInfo. The HTML of an HTTP or unparsable error is kept in lastBadHtml, and any other
 * error code is ignored.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151888StreamInfoListener implements MetadataFetchTask.ResultListener {
	Audio151888StreamInfoListener(Audio151888 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final
	public void onStreamMetadataReceived(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	final
	public void onError(String html, int error) {
		switch (error) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_UNPARSABLE:
			audio.lastBadHtml = html;
			break;
		}
	}
	
	final
	private Audio151888 audio;
	
	final
	private AudioItem item;
}
