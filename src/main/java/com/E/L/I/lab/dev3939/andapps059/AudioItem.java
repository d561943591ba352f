package com.E.L.I.lab.dev3939.andapps059;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track; the resource arrays AudioNNNNNN_track_types hold these names.
	 */
	public enum StreamType {
		// a bundled file under assets/<audioFolder>/
		ASSET,
		// an http URL of an audio file
		REMOTE_FILE,
		// an http URL of a live stream
		LIVE_STREAM,
		// an http URL of an .m3u or .pls playlist that must be expanded
		REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public StreamType streamType;

	AudioItem(String uri, String title, String description, StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isLocalAsset() {
		return streamType == StreamType.ASSET;
	}

	boolean isCacheable() {
		return streamType == StreamType.REMOTE_FILE;
	}

	boolean hasPublicUri() {
		return streamType == StreamType.REMOTE_FILE || streamType == StreamType.LIVE_STREAM;
	}

	/**
	 * The same track: same kind, address, title and description.
	 */
	boolean isSameAs(AudioItem other) {
		return other != null && streamType == other.streamType && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(streamType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
