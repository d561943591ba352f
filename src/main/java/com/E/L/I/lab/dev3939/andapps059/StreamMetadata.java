package com.E.L.I.lab.dev3939.andapps059;

/**
 * The status of a live stream, as its SHOUTcast status page tells it.
 */
class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	int onlineFlag;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle;

	/**
	 * The one instance that stands for "no metadata"; callers compare with it by identity.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
