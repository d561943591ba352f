/*
 * Drives the four screens' playlist manager services with intents and listens for their local
 * broadcasts. Each broadcast is recorded in heard as its action suffix plus any STATUS extra, for
 * example "PLAYLIST_NOT_LOADED NOT_FOUND". setUp clears the managers' static playlists and the
 * LocalBroadcastManager singleton so nothing carries over from an earlier test, fakes a 30 s media
 * duration and starts the station. await runs the ServiceHost until the wanted broadcasts arrive.
 * The Audio151888 manager gets most coverage (expand, save, load with a maximum age, refresh from
 * the screen, errors and cancel); the other three are checked for a not-found load and a save/load
 * round trip.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so that action and extra names are formed by appending the screen name and a
	 * suffix.
	 */
	static final String PKG = "com.E.L.I.lab.dev3939.andapps059.";
	static final String EXTRA = PKG + "PlaylistManager.extra.";
	static final String FILE = "Audio151888_playlist.json";
	/**
	 * The Audio151888 titles after expansion, in the order the screen must list them.
	 */
	static final List<String> EXPANDED = Arrays.asList("Station Jingle", "Morning News", "Evening Jazz", "Night Talk");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private Station station;
	private ServiceHost services;

	@Before
	public void setUp() throws Exception {
		// Dropping the static instance makes getInstance build a new manager, so receivers
		// registered by earlier tests, with their own heard lists, do not receive this test's
		// broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio151839_PlaylistManager.setLoadedPlaylist(null);
		Audio151850_PlaylistManager.setCurrentPlaylist(null);
		Audio151888_PlaylistManager.setCurrentPlaylist(null);
		Audio151890_PlaylistManager.setCurrentPlaylist(null);
		// Every MediaPlayer source reports a 30000 ms duration and no preparation delay, so
		// playback can start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		station = new Station(0).start().useAsProxy();
		services = new ServiceHost();
	}

	@After
	public void tearDown() {
		services.destroy();
		if (station != null) {
			station.stop();
		}
	}

	@Test
	public void expandableScreenExpandsSavesAndReloadsWithinADay() throws Exception {
		listen("Audio151888");
		ActivityController<Audio151888> first = Robolectric.buildActivity(Audio151888.class).setup();
		await("PLAYLIST_SAVED");
		// With no saved file the screen's load reports NOT_FOUND; it then expands the remote lists
		// and saves the result.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(EXPANDED, rows(first.get()));
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		first.pause().stop().destroy();
		// The saved file needs no station
		station.stop();
		station = null;
		heard.clear();
		// A second open within a day loads the saved file; the absence of PLAYLIST_EXPANDED shows
		// that no new expansion ran.
		ActivityController<Audio151888> again = Robolectric.buildActivity(Audio151888.class).setup();
		await("PLAYLIST_LOADED");
		assertEquals(EXPANDED, rows(again.get()));
		assertFalse(heard.toString(), heard.contains("PLAYLIST_EXPANDED"));
		again.pause().stop().destroy();
	}

	@Test
	public void refreshExpandsAgainWithSpinnerUntilDone() throws Exception {
		listen("Audio151888");
		ActivityController<Audio151888> controller = Robolectric.buildActivity(Audio151888.class).setup();
		await("PLAYLIST_SAVED");
		Audio151888 screen = controller.get();
		// The screen's toolbar uses the appcompat action_bar id, so the refresh item is looked up
		// in that toolbar's menu.
		Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
		MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view expands as soon as the item is clicked and collapses once
		// the save broadcast has come.
		assertTrue(refresh.isActionViewExpanded());
		await("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(EXPANDED, rows(screen));

		// With the station stopped, expansion fails with ERROR_EXPANDING; the spinner still
		// collapses and the rows keep the last expanded list.
		station.stop();
		station = null;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		await("ERROR ERROR_EXPANDING");
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(EXPANDED, rows(screen));
		controller.pause().stop().destroy();
	}

	@Test
	public void expandableManagerReportsStaleBadFileSaveErrorAndCancel() throws Exception {
		listen("Audio151888");
		Playlist playlist = screenPlaylist("Audio151888");
		Audio151888_PlaylistManager.setCurrentPlaylist(playlist);
		app.startService(intent("SAVE"));
		await("PLAYLIST_SAVED");
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdates the saved timestamp by two days (2 × 86400000 ms).
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		write(file, json.toString());
		// As the screen loads: at most a day old
		Intent load = intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		app.startService(load);
		// The file is two days old and the limit is one day, so the load reports STALE instead of
		// loading it.
		await("PLAYLIST_NOT_LOADED STALE");
		// Text that is not JSON makes the same load report ERROR_LOADING.
		write(file, "not json");
		app.startService(load);
		await("PLAYLIST_NOT_LOADED ERROR_LOADING");
		// With no current playlist to save, SAVE reports ERROR_SAVING.
		Audio151888_PlaylistManager.setCurrentPlaylist(null);
		app.startService(intent("SAVE"));
		await("ERROR ERROR_SAVING");

		Audio151888_PlaylistManager.setCurrentPlaylist(playlist);
		// After a CANCEL, both the following LOAD and EXPAND report errors with cancelled statuses
		// instead of results.
		app.startService(intent("CANCEL"));
		app.startService(load);
		app.startService(intent("EXPAND"));
		await("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING");
	}

	@Test
	public void expansionReachesThePlayerWithNoScreenOpen() throws Exception {
		listen("Audio151888");
		Playlist playlist = screenPlaylist("Audio151888");
		// The player gets the unexpanded playlist first; once PLAYLIST_EXPANDED arrives it holds
		// the expanded size, so the expansion reached the service while no activity was open.
		AudioService player = services.get(AudioService.class);
		player.setPlaylist(playlist);
		Audio151888_PlaylistManager.setCurrentPlaylist(playlist);
		app.startService(intent("EXPAND"));
		await("PLAYLIST_EXPANDED");
		assertEquals(EXPANDED.size(), player.getPlaylist().size());
	}

	@Test
	public void otherManagersLoadNotFoundAndSaveLoadRoundTrip() throws Exception {
		// Each manager has its own setter and getter for its static playlist, passed in as method
		// references so roundTrip can treat all three the same.
		roundTrip("Audio151839", Audio151839_PlaylistManager.class, Audio151839_PlaylistManager::setLoadedPlaylist,
				Audio151839_PlaylistManager::getLoadedPlaylist,
				Audio151839_PlaylistManager.createLoadIntent(app, "Audio151839_playlist.json"));
		roundTrip("Audio151850", Audio151850_PlaylistManager.class, Audio151850_PlaylistManager::setCurrentPlaylist,
				Audio151850_PlaylistManager::getCurrentPlaylist,
				Audio151850_PlaylistManager.createLoadIntent(app, "Audio151850_playlist.json"));
		roundTrip("Audio151890", Audio151890_PlaylistManager.class, Audio151890_PlaylistManager::setCurrentPlaylist,
				Audio151890_PlaylistManager::getCurrentPlaylist,
				Audio151890_PlaylistManager.createLoadIntent(app, "Audio151890_playlist.json"));
	}

	private void roundTrip(String screen, Class<?> manager, Consumer<Playlist> set, Supplier<Playlist> get, Intent load)
			throws Exception {
		listen(screen);
		heard.clear();
		app.startService(load);
		// The first load finds no file, since setUp started without one for this screen.
		await("PLAYLIST_NOT_LOADED NOT_FOUND");
		Playlist playlist = screenPlaylist(screen);
		set.accept(playlist);
		app.startService(new Intent(PKG + screen + ".PlaylistManager.action.SAVE", null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		await("PLAYLIST_SAVED");
		// Clearing the playlist before loading means the getter can only return what the load read
		// back from the file.
		set.accept(null);
		app.startService(load);
		await("PLAYLIST_LOADED");
		assertTrue(screen, playlist.isSame(get.get()));
	}

	// A screen's playlist as the screen builds it from its arrays
	private Playlist screenPlaylist(String screen) {
		// screen.substring(5) drops the first five characters, so "Audio151839" gives the path
		// "Audio151839/playlist_615938_57219_151839", the screen's asset folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + screen, screen);
		expander.path = screen + "/playlist_615938_57219_" + screen.substring(5);
		return expander.withResources(app, array(screen, "files"), array(screen, "titles"),
				array(screen, "descriptions"), array(screen, "types")).build();
	}

	private int array(String screen, String name) {
		// Resolves an array by name, for example "Audio151888_track_files"; getIdentifier returns
		// 0 when no such resource exists.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	// An Audio151888 manager intent as the screen builds them (EXPAND: its arrays, saving after)
	private Intent intent(String action) {
		return new Intent(PKG + "Audio151888.PlaylistManager.action." + action, null, app,
				Audio151888_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio151888_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio151888_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio151888_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio151888_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static void write(File file, String text) throws Exception {
		// FileOutputStream replaces the file's contents, so each call leaves only the given text.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void listen(String screen) {
		String prefix = PKG + screen + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
				"ERROR"}) {
			filter.addAction(prefix + action);
		}
		// An intent filter matches only when every category on the broadcast is in the filter, so
		// broadcasts that carry CATEGORY_DEFAULT need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps only the suffix after the screen's prefix, so heard entries read like
				// "ERROR ERROR_SAVING".
				heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	// Delivers started intents until the broadcasts have come, for up to 5 s
	private void await(String... events) throws Exception {
		List<String> wanted = Arrays.asList(events);
		for (int i = 0; i < 100 && !heard.containsAll(wanted); i++) {
			services.run(50);
		}
		// heard is the failure message, showing which broadcasts did arrive.
		assertTrue(heard.toString(), heard.containsAll(wanted));
	}

	// The titles of the rows a screen shows, top to bottom
	static List<String> rows(Activity activity) {
		// Measures and lays out the window at 480 by 1600 px so the RecyclerView creates its row
		// views; without a layout pass it would have no children, and rows past the bottom are
		// left out.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every TextView in a row is added in child order, so a row with several text views
			// adds several entries.
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof TextView) {
					rows.add(((TextView) row.getChildAt(j)).getText().toString());
				}
			}
		}
		return rows;
	}
}
