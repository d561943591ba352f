package com.E.L.I.lab.dev3939.andapps059;

/**
 * Tags read from a track's file.
 */
class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
}
