/*
 * Keeps one screen's tracks in play order, with a current index that is -1 when there is no
 * current track, and the shuffle and repeat modes that previous, advance and shuffle consult.
 * PlaylistExpander builds a Playlist from string arrays, fetching each remote m3u or pls playlist
 * over HTTP and putting its tracks in its place; its volatile flags let another thread cancel it
 * or watch its progress. PlaylistFile saves a Playlist as JSON with a timestamp in a private file
 * and reads it back. open must run before createPlaylist, which otherwise returns null.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one screen, in play order, with the current track and the play modes.
 */
class Playlist {

	/**
	 * Also the tag that isLoggingEnabled checks at DEBUG level.
	 */
	private static final String TAG = "Playlist";

	enum ShuffleMode {
		SHUFFLE, SEQUENTIAL
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum ExpandMode {
		AUTOMATIC
	}

	enum AdvanceReason {
		MANUAL,
		// The current track played to its end.
		TRACK_ENDED
	}

	String id;
	String name;
	String audioFolder;
	String description;
	String category;
	String startFile;
	/**
	 * -1 means no start track; build hands it to setCurrentIndex, which turns any index outside
	 * the items into -1.
	 */
	int startTrack = -1;
	int startPosition;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Kept either within items or at -1 by setCurrentIndex, previous and advance.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Whether the track list holds a remote playlist that must be fetched and expanded.
	 */
	static boolean isExpandRequired(Context context, int typesRes, int filesRes) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesRes);
		String[] files = r.getStringArray(filesRes);
		// Only pairs present in both arrays are checked; valueOf throws IllegalArgumentException
		// for a type name that isn't a StreamType.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.StreamType.valueOf(types[i].trim()) == AudioItem.StreamType.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	static boolean isLoggingEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// With 3 items, 5 or -2 both give -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		// The -1 check makes asking about -1 false even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the previous track; at the first one it wraps round only when all tracks repeat.
	 *
	 * @return the new current index, -1 when the playlist is empty.
	 */
	int previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else {
			// Also reached when there is no current track. With 3 items at index 0, ALL_TRACKS
			// gives 2, other modes keep 0.
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		return currentIndex;
	}

	/**
	 * Moves to the track that plays next. MANUAL always moves on; TRACK_ENDED stays on the
	 * same track when it repeats. Past the last track it wraps round when all tracks repeat,
	 * otherwise there is no current track any more.
	 *
	 * @return the new current index, -1 when playback should stop.
	 */
	int advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			// the same track again
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else {
			// With 3 items at index 2, ALL_TRACKS gives 0, other modes give -1. From -1 the branch
			// above moves to 0.
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		return currentIndex;
	}

	/**
	 * Puts the tracks in a new random order; the current track stays the current one.
	 */
	void shuffle() {
		// With fewer than two items no order differs from the present one, so the loop below would
		// never end.
		if (items.size() < 2) {
			return;
		}
		AudioItem current = getCurrentItem();
		List<AudioItem> before = new ArrayList<AudioItem>(items);
		// Reshuffles until the list is not equal to the saved copy, so a call always yields
		// another order.
		do {
			Collections.shuffle(items);
		} while (items.equals(before));
		// Without a current track the index stays -1; otherwise it follows the item to its new
		// position.
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Same items in the same order.
	 */
	boolean hasSameItems(Playlist other) {
		// Sizes are compared first so the loop can index both lists.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist: the one of the same screen, whatever its order or current track.
	 */
	boolean isSamePlaylist(Playlist other) {
		// Only ids are compared; two null ids count as equal under TextUtils.equals.
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The same playlist with the same items in the same order and the same current track.
	 */
	boolean isSame(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// The item loop in hasSameItems runs last, after the cheaper checks.
		return isSamePlaylist(other) && currentIndex == other.currentIndex && hasSameItems(other);
	}

	/**
	 * Builds a playlist from a screen's track arrays, fetching the tracks of remote playlists.
	 */
	static class PlaylistExpander {
		String id;
		String name;
		String path;
		ExpandMode expandMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String description;
		String category;
		String startFile;
		int startTrack = -1;
		int startPosition;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel and the state queries may run on other threads while expand
		 * runs; pending holds until expand starts, running only during it.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		PlaylistExpander(Context context) {
			// The id is the screen's class name, so each screen class gets its own playlist id,
			// which isSamePlaylist compares.
			this(context.getClass().getName(), null);
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks listed in the given string arrays, as they are.
		 */
		PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources r = context.getResources();
			String[] files = r.getStringArray(filesRes);
			String[] titles = r.getStringArray(titlesRes);
			String[] descriptions = r.getStringArray(descriptionsRes);
			String[] types = r.getStringArray(typesRes);
			// Missing titles or descriptions become "", but a missing type makes valueOf("")
			// throw.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.StreamType.valueOf(at(types, i).trim())));
			}
			return this;
		}

		/**
		 * Adds the tracks listed in the given arrays; each remote playlist (m3u or pls) is
		 * fetched and its tracks take its place. Blocks; stops when cancelled or on a failure.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Cleared before the work, so isPending and isRunning never both report false while
			// tracks are still being added.
			pending = false;
			running = true;
			try {
				// A cancel stops the loop before the next entry.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.StreamType type = AudioItem.StreamType.valueOf(at(types, i).trim());
					if (type == AudioItem.StreamType.REMOTE_PLAYLIST) {
						try {
							addRemotePlaylist(files[i], at(titles, i), at(descriptions, i));
						} catch (IOException e) {
							// An IOException that follows a cancel is not logged.
							if (!cancelled) {
								Log.w(TAG, "Cannot expand " + files[i], e);
							}
							// Tracks added so far stay in items, but toPlaylist then returns null.
							failed = true;
							break;
						}
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} finally {
				running = false;
				// Cleared so a later cancel doesn't disconnect a connection that is finished with.
				connection = null;
			}
			return this;
		}

		/**
		 * @return the expanded playlist, or null when expanding failed or was cancelled.
		 */
		Playlist toPlaylist() {
			// build, unlike this, ignores failure and cancellation and uses whatever items were
			// gathered.
			return failed || cancelled ? null : build();
		}

		Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.audioFolder = path;
			p.description = description;
			p.category = category;
			p.startFile = startFile;
			p.startTrack = startTrack;
			p.startPosition = startPosition;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.items.addAll(items);
			// Set before shuffling so the start track stays current in its new position.
			p.setCurrentIndex(startTrack);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
			// Read once into a local because expand's finally may set the field to null between
			// the check and the call.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		private static String at(String[] values, int index) {
			// Gives "" for a null array or an index past its end.
			return values != null && index < values.length ? values[index] : "";
		}

		private void addRemotePlaylist(String url, String title, String description) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Stored so that cancel can disconnect it and end a blocked read.
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// Any status but 200 counts as a failure of the expansion.
					throw new IOException("HTTP " + code + " for " + url);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				try {
					List<String> lines = new ArrayList<String>();
					String line;
					while ((line = in.readLine()) != null) {
						if (cancelled) {
							// Adds no tracks from this playlist; expand's loop then stops on the
							// cancelled flag.
							return;
						}
						line = line.trim();
						if (line.length() > 0) {
							lines.add(line);
						}
					}
					URL base = new URL(url);
					// A pls file is recognised by its first non-empty line being [playlist], in
					// any case; anything else is read as m3u.
					if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
						addPls(base, lines, title, description);
					} else {
						addM3u(base, lines, title, description);
					}
				} finally {
					in.close();
				}
			} finally {
				c.disconnect();
			}
		}

		private void addM3u(URL base, List<String> lines, String title, String description) throws IOException {
			String trackTitle = null;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// A line such as "#EXTINF:123,Artist - Song" gives the title "Artist - Song";
					// without a comma the title is dropped.
					trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					addTrack(base, line, trackTitle, title, description);
					// The title applies only to the next entry line; other lines starting with #
					// are skipped.
					trackTitle = null;
				}
			}
		}

		private void addPls(URL base, List<String> lines, String title, String description) throws IOException {
			// TreeMaps order entries by number, so File2 is added before File10 whatever their
			// order in the file; a repeated number keeps its last value.
			Map<Integer, String> files = new TreeMap<Integer, String>();
			Map<Integer, String> titles = new TreeMap<Integer, String>();
			for (String line : lines) {
				int eq = line.indexOf('=');
				if (eq < 0) {
					continue;
				}
				// Lowercased with a fixed locale so File1 and file1 match alike.
				String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
				String value = line.substring(eq + 1).trim();
				try {
					if (key.startsWith("file")) {
						// A key such as "file" alone or "filex" fails parseInt and is skipped.
						files.put(Integer.parseInt(key.substring(4)), value);
					} else if (key.startsWith("title")) {
						titles.put(Integer.parseInt(key.substring(5)), value);
					}
				} catch (NumberFormatException e) {
					// not a track entry
				}
			}
			for (Map.Entry<Integer, String> file : files.entrySet()) {
				addTrack(base, file.getValue(), titles.get(file.getKey()), title, description);
			}
		}

		private void addTrack(URL base, String location, String trackTitle, String title, String description)
				throws IOException {
			// A relative entry is resolved against the playlist's own URL, so a bare file name
			// lands in the playlist's folder; a malformed one throws MalformedURLException, an
			// IOException, which fails the expansion.
			String uri = new URL(base, location).toString();
			// An empty or missing track title falls back to the title of the playlist entry.
			items.add(new AudioItem(uri, TextUtils.isEmpty(trackTitle) ? title : trackTitle, description,
					AudioItem.StreamType.REMOTE_FILE));
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file private to the app.
	 */
	static class PlaylistFile {
		enum StopReason {
			CANCELLED
		}

		/**
		 * Volatile so a cancel set from another thread is seen by open between reads.
		 */
		volatile StopReason stopReason;
		long timestampMillis;

		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean reading;
		private volatile boolean writing;
		private volatile boolean failed;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		void open(Context context, String fileName) throws IOException {
			reading = true;
			try {
				StringBuilder text = new StringBuilder();
				InputStream in = context.openFileInput(fileName);
				try {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					char[] buffer = new char[4096];
					int n;
					while ((n = reader.read(buffer)) != -1) {
						if (isCancelled()) {
							// Returning here leaves json null, so createPlaylist returns null;
							// failed stays unset.
							return;
						}
						text.append(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(text.toString());
				// A file without a timestamp throws JSONException and counts as failed.
				timestampMillis = json.getLong("timestamp");
			} catch (JSONException e) {
				failed = true;
				// Wrapped so callers handle a single exception type.
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				reading = false;
			}
		}

		/**
		 * @return the playlist read by {@link #open}, or null when none was read.
		 */
		Playlist createPlaylist(Context context) throws IOException {
			// Null until open has read the file in full.
			if (json == null) {
				return null;
			}
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.audioFolder = json.optString("audioFolder", null);
				p.description = json.optString("description", null);
				p.category = json.optString("category", null);
				p.startFile = json.optString("startFile", null);
				p.startTrack = json.optInt("startTrack", -1);
				p.startPosition = json.optInt("startPosition", 0);
				// Both modes are required: a missing key throws JSONException and an unknown name
				// IllegalArgumentException, each turned into an IOException below.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.StreamType.valueOf(o.getString("streamType")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				// Set after the items are added so the saved index is checked against them; one
				// past the items becomes -1.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException("Bad playlist file", e);
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		void write(Context context, String fileName) throws IOException {
			writing = true;
			try {
				// Taken once so the file and timestampMillis hold the same value.
				long now = System.currentTimeMillis();
				JSONObject o = new JSONObject();
				o.put("timestamp", now);
				// JSONObject.put drops a key whose value is null, and the optString calls in
				// createPlaylist read a missing key back as null.
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("audioFolder", playlist.audioFolder);
				o.put("description", playlist.description);
				o.put("category", playlist.category);
				o.put("startFile", playlist.startFile);
				o.put("startTrack", playlist.startTrack);
				o.put("startPosition", playlist.startPosition);
				// write reads the playlist passed to the constructor, so it needs a non-null one.
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("streamType", item.streamType.name());
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					array.put(i);
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Updated only once the bytes are written and the stream closed.
				timestampMillis = now;
			} catch (JSONException e) {
				failed = true;
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				writing = false;
			}
		}

		boolean hasFailed() {
			return failed;
		}

		boolean isCancelled() {
			return stopReason == StopReason.CANCELLED;
		}

		boolean isReading() {
			return reading;
		}

		boolean isWriting() {
			return writing;
		}
	}
}
