/*
 * Covers Playlist with its PlaylistExpander and PlaylistFile, and AudioItem: building a playlist
 * from a screen's resource arrays, expanding M3U and PLS lists fetched while the Station started
 * in setUp runs, cancelling an expansion, index moves under each repeat mode, shuffling, identity
 * and null checks, and round trips through a JSON file and a Parcel. Two tests open real screens
 * with a ServiceHost and read the playlist held by AudioService. The list helper builds a small
 * asset-only playlist whose uri, title and description are each the given string.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static com.E.L.I.lab.dev3939.andapps059.Playlist.AdvanceReason.MANUAL;
import static com.E.L.I.lab.dev3939.andapps059.Playlist.AdvanceReason.TRACK_ENDED;
import static com.E.L.I.lab.dev3939.andapps059.Playlist.RepeatMode.ALL_TRACKS;
import static com.E.L.I.lab.dev3939.andapps059.Playlist.RepeatMode.OFF;
import static com.E.L.I.lab.dev3939.andapps059.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String M3U = "http://radio.example.net/playlist.m3u";
	private static final String PLS = "http://radio.example.net/playlist.pls";
	private final Application app = RuntimeEnvironment.getApplication();
	private Station station;

	@Before
	public void setUp() throws Exception {
		station = new Station(0).start().useAsProxy();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@After
	public void tearDown() {
		station.stop();
	}

	@Test
	public void screensListTheirTracksInArrayOrder() throws Exception {
		ServiceHost services = new ServiceHost();
		for (Class<? extends Activity> type : Arrays.asList(Audio151839.class, Audio151850.class, Audio151890.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			// Lets the player service take the screen's playlist before the rows are read.
			services.run(100);
			int titles = app.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array",
					app.getPackageName());
			// Each of these screens lists its tracks exactly as its titles array orders them, with
			// no expansion.
			assertEquals(Arrays.asList(app.getResources().getStringArray(titles)), PlaylistManagerTest.rows(screen.get()));
			screen.pause().stop().destroy();
		}
		services.destroy();
	}

	@Test
	public void controlsMoveThroughTheListAsTheModesSay() throws Exception {
		ServiceHost services = new ServiceHost();
		ActivityController<Audio151890> screen = Robolectric.buildActivity(Audio151890.class).setup();
		services.run(200);
		Playlist playlist = services.get(AudioService.class).getPlaylist();
		assertEquals(0, playlist.getCurrentIndex());
		// Each click runs the service, then returns its playlist: Next moves from track 0 to track
		// 1.
		assertEquals(1, click(screen, services, R.id.next).getCurrentIndex());
		click(screen, services, R.id.indicator_repeat);
		// Two taps move repeat from off through one-track to all-tracks.
		click(screen, services, R.id.indicator_repeat);
		assertEquals(ALL_TRACKS, playlist.repeatMode);
		click(screen, services, R.id.next);
		// With all-tracks repeat, Next from the last track (2) wraps to 0, and Prev from 0 wraps
		// back to 2.
		assertEquals(0, click(screen, services, R.id.next).getCurrentIndex());
		assertEquals(2, click(screen, services, R.id.prev).getCurrentIndex());
		List<String> order = uris(playlist);
		AudioItem current = playlist.getCurrentItem();
		click(screen, services, R.id.indicator_shuffle);
		// Shuffling reorders the list but keeps the very same current item object, not just an
		// equal one.
		assertSame(current, playlist.getCurrentItem());
		assertNotEquals(order, uris(playlist));
		screen.pause().stop().destroy();
		services.destroy();
	}

	private static Playlist click(ActivityController<?> screen, ServiceHost services, int id) throws Exception {
		screen.get().findViewById(id).performClick();
		services.run(100);
		return services.get(AudioService.class).getPlaylist();
	}

	@Test
	public void playlistFromScreenArrays() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The folder under assets where the playlist's local files are looked up.
		expander.path = "Audio151839/playlist_615938_57219_151839";
		Playlist playlist = expander.withResources(app, R.array.Audio151839_track_files, R.array.Audio151839_track_titles,
				R.array.Audio151839_track_descriptions, R.array.Audio151839_track_types).build();
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Audio151839_track_files);
		String[] types = res.getStringArray(R.array.Audio151839_track_types);
		assertEquals(files.length, playlist.size());
		assertEquals(expander.path, playlist.audioFolder);
		for (int i = 0; i < files.length; i++) {
			AudioItem item = playlist.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(res.getStringArray(R.array.Audio151839_track_titles)[i], item.title);
			assertEquals(AudioItem.StreamType.valueOf(types[i]), item.streamType);
			if (item.isLocalAsset()) {
				// Opening the asset throws if a local track's file is missing from the folder,
				// which fails the test.
				app.getAssets().open(playlist.audioFolder + "/" + item.uri).close();
			}
		}
		// Audio151888's arrays contain entries that need expanding and Audio151839's do not.
		assertTrue(Playlist.isExpandRequired(app, R.array.Audio151888_track_types, R.array.Audio151888_track_files));
		assertFalse(Playlist.isExpandRequired(app, R.array.Audio151839_track_types, R.array.Audio151839_track_files));
	}

	@Test
	public void expandsM3uAndPlsWithTheirTitles() {
		// Each remote playlist entry is replaced by the tracks it lists, titled from the list
		// rather than by the given "M3U" or "PLS": the jingle, then three tracks from the M3U,
		// then the same three from the PLS.
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"jingle.wav", M3U, PLS},
				new String[] {"Jingle", "M3U", "PLS"}, new String[] {"", "", ""},
				new String[] {"ASSET", "REMOTE_PLAYLIST", "REMOTE_PLAYLIST"}).toPlaylist();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		assertEquals(Arrays.asList("Jingle", "Morning News", "Evening Jazz", "Night Talk", "Morning News", "Evening Jazz",
				"Night Talk"), titles);
		assertEquals("http://radio.example.net/audio/night_talk.wav", playlist.getItem(6).uri);
		// An expanded track is a remote file with an absolute URL, not a remote playlist.
		assertEquals(AudioItem.StreamType.REMOTE_FILE, playlist.getItem(6).streamType);
		// A list that yields no tracks makes toPlaylist return null.
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] {"http://radio.example.net/none.m3u"},
				new String[] {""}, new String[] {""}, new String[] {"REMOTE_PLAYLIST"}).toPlaylist());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// The endless live stream taken for a playlist keeps the expansion reading
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		Thread worker = new Thread(() -> expander.expand(new String[] {"http://radio.example.net/stream"},
				new String[] {""}, new String[] {""}, new String[] {"REMOTE_PLAYLIST"}));
		worker.start();
		// Cancels and then waits 50 ms for the worker thread, for up to 100 rounds (about 5 s).
		for (int i = 0; i < 100 && worker.isAlive(); i++) {
			expander.cancel();
			worker.join(50);
		}
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		assertFalse(expander.isRunning());
		// A cancelled expansion has no playlist to give.
		assertNull(expander.toPlaylist());
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = list("a", "b", "c");
		p.setCurrentIndex(1);
		// advance returns the new index and also moves the current one: with repeat off, a track
		// ending at 1 moves to 2, then one ending at 2 gives -1.
		assertEquals(2, p.advance(TRACK_ENDED));
		assertEquals(-1, p.advance(TRACK_ENDED));
		p.setCurrentIndex(2);
		assertEquals(-1, p.advance(MANUAL));
		// One-track repeat keeps index 1 when the track ends, but a manual skip still moves on to
		// 2.
		p.repeatMode = ONE_TRACK;
		p.setCurrentIndex(1);
		assertEquals(1, p.advance(TRACK_ENDED));
		assertEquals(2, p.advance(MANUAL));
		// All-tracks repeat wraps forward from 2 to 0; previous wraps back from 0 to 2 and then
		// steps to 1.
		p.repeatMode = ALL_TRACKS;
		assertEquals(0, p.advance(TRACK_ENDED));
		assertEquals(2, p.previous());
		assertEquals(1, p.previous());
		// With repeat off, previous at index 0 stays at 0, and an empty playlist has nothing to
		// advance to.
		p.repeatMode = OFF;
		p.setCurrentIndex(0);
		assertEquals(0, p.previous());
		assertEquals(-1, list().advance(MANUAL));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndHasSameItemsMindsTheOrder() {
		Playlist p = list("a", "b", "c", "d");
		p.setCurrentIndex(2);
		AudioItem current = p.getCurrentItem();
		// hasSameItems depends on order: it is true before shuffling and false after, although the
		// sorted uris match.
		assertTrue(p.hasSameItems(list("a", "b", "c", "d")));
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		List<String> uris = uris(p);
		assertNotEquals(Arrays.asList("a", "b", "c", "d"), uris);
		uris.sort(null);
		assertEquals(Arrays.asList("a", "b", "c", "d"), uris);
		assertFalse(p.hasSameItems(list("a", "b", "c", "d")));
		assertFalse(p.hasSameItems(null));
	}

	@Test
	public void findsItemsAndComparesNullSafely() {
		Playlist p = list("a", "b");
		Playlist q = list("a", "b");
		// indexOf finds q's item in p, so items match by content, not by object identity.
		assertEquals(1, p.indexOf(q.getItem(1)));
		assertEquals(-1, p.indexOf(null));
		assertEquals(1, p.indexOfUri("b"));
		assertEquals(-1, p.indexOfUri("z"));
		assertTrue(p.isSamePlaylist(q));
		assertFalse(p.isSamePlaylist(null));
		// An empty playlist built with another id is not the same playlist.
		assertFalse(p.isSamePlaylist(new Playlist.PlaylistExpander("other", "name").build()));
		assertFalse(p.getItem(0).isSameAs(null));
		assertFalse(p.getItem(0).isSameAs(q.getItem(1)));
		assertTrue(AudioItem.isSameItem(null, null));
		assertFalse(AudioItem.isSameItem(null, p.getItem(0)));
		assertFalse(AudioItem.isSameItem(p.getItem(0), null));
		assertTrue(AudioItem.isSameItem(p.getItem(0), q.getItem(0)));
	}

	@Test
	public void playlistFileRoundTrip() throws Exception {
		Playlist p = list("a", "b", "c");
		p.audioFolder = "Audio151839/folder";
		p.repeatMode = ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		p.getItem(2).artist = "Artist";
		// The file stores the items with their artist, the folder, both modes and a write
		// timestamp.
		new Playlist.PlaylistFile(p).write(app, "test.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(app, "test.json");
		Playlist back = file.createPlaylist(app);
		assertTrue(back.isSame(p));
		assertEquals(p.audioFolder, back.audioFolder);
		assertEquals(p.repeatMode, back.repeatMode);
		assertEquals(p.shuffleMode, back.shuffleMode);
		assertEquals("Artist", back.getItem(2).artist);
		// The timestamp is taken at write time, so it lies within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - file.timestampMillis) < 60000);
		try {
			// Opening a name that was never written throws FileNotFoundException instead of giving
			// an empty file.
			new Playlist.PlaylistFile().open(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void audioItemParcelRoundTrip() {
		AudioItem item = new AudioItem("http://radio.example.net/stream", "Live", "On air", AudioItem.StreamType.LIVE_STREAM);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds the parcel so reading starts at the item just written.
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(item.isSameAs(back));
		assertEquals(Arrays.asList("Artist", "Album", "2001"), Arrays.asList(back.artist, back.album, back.year));
	}

	private static Playlist list(String... uris) {
		// Every track is an ASSET, so building never needs the network.
		String[] types = new String[uris.length];
		Arrays.fill(types, "ASSET");
		return new Playlist.PlaylistExpander("id", "name").expand(uris, uris, uris, types).build();
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getItem(i).uri);
		}
		return uris;
	}
}
