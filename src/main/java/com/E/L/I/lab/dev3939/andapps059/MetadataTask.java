package com.E.L.I.lab.dev3939.andapps059;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that looks up what is known about a track, so that a screen can keep and cancel
 * whichever kind is pending.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	// The tags of the retriever's source; those it lacks are null.
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
