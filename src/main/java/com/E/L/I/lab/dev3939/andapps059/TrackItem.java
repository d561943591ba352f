package com.E.L.I.lab.dev3939.andapps059;

/**
 * The track a list row stands for: its position in the playlist.
 */
public class TrackItem {
	final int position;

	TrackItem(int position) {
		this.position = position;
	}
}
