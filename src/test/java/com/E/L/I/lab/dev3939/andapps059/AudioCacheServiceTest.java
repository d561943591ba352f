/*
 * Robolectric tests that drive AudioCacheService through started intents and its direct methods,
 * and watch the local broadcasts it sends. setUp starts a Station with useAsProxy, resets the map
 * registered for FILE, and registers a receiver that records each broadcast. tearDown undoes these
 * steps in reverse order. A test starts intents, then waits in await, which runs the ServiceHost
 * in 20 ms steps until a condition holds or five seconds pass. Later checks read the service's
 * cache items and paths, the files on disk, and the shadow's foreground state.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.E.L.I.lab.dev3939.andapps059";
	/**
	 * Each broadcast action is this prefix plus a name such as DOWNLOADED. The receiver strips the
	 * prefix again.
	 */
	private static final String BROADCAST = P + ".AudioCache.broadcast.";
	private static final String FROM_URI = P + ".extra.FROM_URI";
	private static final String TRACK = "http://radio.example.net/audio/morning_news.wav";
	private static final String FILE = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps only the suffix, so "…AudioCache.broadcast.DOWNLOADED" is stored as
			// "DOWNLOADED". The full intent goes to intents for reading extras.
			got.add(intent.getAction().substring(BROADCAST.length()));
			intents.add(intent);
		}
	};
	private Station station;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception {
		station = new Station(0).start().useAsProxy();
		// A null map for FILE stands for "nothing registered", so no map from an earlier test
		// carries over. tearDown repeats this.
		AudioCacheService.registerCacheMap(FILE, null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR",
				"ALREADY_IN_CACHE", "DELETED"}) {
			filter.addAction(BROADCAST + name);
		}
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		host.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCacheMap(FILE, null);
		station.stop();
	}

	private AudioCacheService cache() {
		return host.get(AudioCacheService.class);
	}

	private void start(String action, String url) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(P + ".AudioCache.action." + action)
				.putExtra(FROM_URI, url));
	}

	private void await(BooleanSupplier done) throws Exception {
		// Checks once more after the loop, so a timeout fails with the broadcasts received so far.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			host.run(20);
		}
		assertTrue("timed out; got " + got, done.getAsBoolean());
	}

	/**
	 * Clears got and intents once DOWNLOADED arrives, so the caller sees only later broadcasts.
	 * Returns the path the service chose for the url.
	 */
	private String download(String url) throws Exception {
		start("DOWNLOAD", url);
		await(() -> got.contains("DOWNLOADED"));
		got.clear();
		intents.clear();
		return cache().getCachePath(url);
	}

	@Test
	public void downloadWritesFileThenLeavesForeground() throws Exception {
		start("DOWNLOAD", TRACK);
		await(() -> got.contains("DOWNLOADED"));
		// Exactly two broadcasts arrive, in this order. The second one carries the path of the
		// written file.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), got);
		String path = cache().getCachePath(TRACK);
		assertEquals(path, intents.get(1).getStringExtra(P + ".extra.TO_PATH"));
		// 8044 is the byte count this test expects for TRACK.
		assertEquals(8044, new File(path).length());
		CacheItem item = cache().getCacheItem(TRACK);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
		assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
		// After the download, the service leaves the foreground and removes its notification.
		assertTrue(shadowOf(cache()).isForegroundStopped() && shadowOf(cache()).getNotificationShouldRemoved());
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception {
		String path = download(TRACK);
		start("DOWNLOAD", TRACK);
		await(() -> got.contains("ALREADY_IN_CACHE"));
		// An extra 100 ms run shows that nothing else follows, such as a second download.
		host.run(100);
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), got);
		assertEquals(path, intents.get(0).getStringExtra(P + ".extra.TO_PATH"));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String path = download(TRACK);
		start("DELETE", TRACK);
		await(() -> got.contains("DELETED"));
		assertEquals(TRACK, intents.get(0).getStringExtra(FROM_URI));
		assertFalse(new File(path).exists());
		assertFalse(cache().getCacheItem(TRACK).downloaded);
		// Deleting removes the file but keeps the entry, now READY and not downloaded.
		assertEquals(CacheItem.CacheItemStatus.READY, cache().getCacheItem(TRACK).status);
	}

	@Test
	public void htmlOrMissingFileSendsErrorAndLeavesNoFile() throws Exception {
		// An HTML page and a missing file must both end in a single ERROR broadcast, with neither
		// the file nor its .part file left behind.
		for (String url : new String[] {"http://radio.example.net/7.html", "http://radio.example.net/audio/none.mp3"}) {
			got.clear();
			intents.clear();
			start("DOWNLOAD", url);
			await(() -> got.contains("ERROR"));
			assertEquals(Arrays.asList("ERROR"), got);
			assertEquals(url, intents.get(0).getStringExtra(P + ".extra.FILE"));
			assertNotNull(intents.get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));
			assertEquals(CacheItem.CacheItemStatus.ERROR, cache().getCacheItem(url).status);
			String path = cache().getCachePath(url);
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
			assertTrue(shadowOf(cache()).isForegroundStopped());
		}
	}

	@Test
	public void cancelOfQueuedAndRunningDownloads() throws Exception {
		// The stream is started first, so TRACK waits as QUEUED behind it. Cancelling both must
		// leave both CANCELLED with no files, and no broadcast after DOWNLOADING.
		String stream = "http://radio.example.net/stream";
		start("DOWNLOAD", stream);
		start("DOWNLOAD", TRACK);
		await(() -> got.contains("DOWNLOADING"));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, cache().getCacheItem(TRACK).status);
		cache().cancelDownload(TRACK);
		cache().cancelDownload(stream);
		await(() -> shadowOf(cache()).isForegroundStopped());
		for (String url : new String[] {stream, TRACK}) {
			assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getCacheItem(url).status);
			assertFalse(new File(cache().getCachePath(url)).exists());
			assertFalse(new File(cache().getCachePath(url) + ".part").exists());
		}
		assertEquals(Arrays.asList("DOWNLOADING"), got);
	}

	@Test
	public void savedCacheIsLoadedByNewService() throws Exception {
		cache().setCurrentFile(FILE);
		// setCurrentFile on a file that does not exist yet gives an ERROR broadcast.
		await(() -> got.contains("ERROR"));
		String path = download(TRACK);
		// The download itself leads to one SAVED broadcast. The SAVE_CACHE intent then gives the
		// second.
		await(() -> got.contains("SAVED"));
		cache().setProgress(TRACK, 1234);
		app.startService(new Intent(app, AudioCacheService.class).setAction(P + ".AudioCache.action.SAVE_CACHE"));
		await(() -> got.size() == 2);
		assertEquals(Arrays.asList("SAVED", "SAVED"), got);

		// A new process: new services, no registered maps
		host.destroy();
		shadowOf(app).clearStartedServices();
		AudioCacheService.registerCacheMap(FILE, null);
		host = new ServiceHost();
		got.clear();
		// Loading FILE in the new service must bring back the downloaded flag, the status, the
		// path and the progress of 1234 set before the save.
		cache().setCurrentFile(FILE);
		await(() -> got.contains("LOADED"));
		CacheItem item = cache().getCacheItem(TRACK);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
		assertEquals(path, item.path);
		assertEquals(1234, item.progress);
	}

	@Test
	public void loaderFileNotFound() throws Exception {
		cache().setCurrentFile(FILE);
		await(() -> got.contains("ERROR"));
		// For a file that does not exist, loadIfNotFound records a notfound_ flag in the
		// "AudioCacheService" preferences and sends no further broadcast.
		cache().loadIfNotFound("Audio151888_cache.dat");
		await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio151888_cache.dat", false));
		assertEquals(Arrays.asList("ERROR"), got);
		assertEquals(CacheItem.CacheItemStatus.NONE, cache().getCacheItem(TRACK).status);
	}

	@Test
	public void offlineDownloadStartsNothing() throws Exception {
		// Creates the service first, so it exists before connectivity drops.
		cache();
		assertTrue(ConnectivityChecker.isConnected());
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityChecker report offline. A DOWNLOAD then sends
		// nothing, leaves the status NONE and posts no foreground notification (id 0).
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(ConnectivityChecker.isConnected());
		start("DOWNLOAD", TRACK);
		host.run(100);
		assertTrue(got.isEmpty());
		assertEquals(CacheItem.CacheItemStatus.NONE, cache().getCacheItem(TRACK).status);
		assertEquals(0, shadowOf(cache()).getLastForegroundNotificationId());
	}

	@Test
	public void updaterRecordsDownloadInAnotherCacheFile() throws Exception {
		cache();
		String path = new File(AudioCacheMap.getCacheDir(), "news.wav").getPath();
		// AudioCacheUpdater's SET_DOWNLOADED writes into a different cache file than FILE. The
		// test reads that file back with AudioCacheMap.readFile.
		app.startService(new Intent(app, AudioCacheUpdater.class).setAction(P + ".AudioCacheUpdater.action.SET_DOWNLOADED")
				.putExtra(P + ".extra.AUDIO_CACHE_FILENAME", "Audio151839_cache.dat")
				.putExtra(P + ".extra.KEY", TRACK).putExtra(P + ".extra.PATH", path));
		await(() -> got.contains("DOWNLOADED"));
		AudioCacheMap saved = AudioCacheMap.readFile(app, "Audio151839_cache.dat");
		assertTrue(saved.isDownloaded(TRACK));
		assertEquals(path, saved.getPath(TRACK));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(TRACK));
	}
}
