/*
 * Robolectric tests of AudioCacheMap on its own: lookups of unknown keys, createPath, mergeFrom,
 * the status callback, and writing and reading the map's file. Each test gets a fresh map built
 * with a null argument. setUp passes the test application to the static setContext before each
 * test.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.E.L.I.lab.dev3939.andapps059.CacheItem.CacheItemStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static final String A = "http://radio.example.net/audio/a.wav";
	private static final String B = "http://radio.example.net/audio/b.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance per test, so no entries leak between tests.
	 */
	private final AudioCacheMap map = new AudioCacheMap(null);

	@Before
	public void setUp() {
		AudioCacheMap.setContext(app);
	}

	/**
	 * Checks all five fields of a CacheItem in one call.
	 */
	private static void assertItem(CacheItem item, String key, String path, boolean downloaded, CacheItemStatus status,
			int progress) {
		assertEquals(key, item.fileName);
		assertEquals(path, item.path);
		assertEquals(downloaded, item.downloaded);
		assertEquals(status, item.status);
		assertEquals(progress, item.progress);
	}

	@Test
	public void unknownKeyGivesAnEmptyItem() {
		String unknown = "http://radio.example.net/audio/c.wav";
		// An unknown key yields an item with empty strings and status NONE, not null.
		assertItem(map.getItem(unknown), "", "", false, CacheItemStatus.NONE, 0);
		assertFalse(map.contains(unknown) || map.isDownloaded(unknown));
		assertEquals(CacheItemStatus.NONE, map.getStatus(unknown));
		assertEquals("", map.getPath(unknown));
	}

	@Test
	public void createPathIsDeterministicAndUniquePerKey() {
		String path = map.createPath(A);
		// A second map gives the same path for the same key. A different host or an added query
		// gives a different path.
		assertEquals(path, new AudioCacheMap(null).createPath(A));
		assertTrue(path.startsWith(AudioCacheMap.getCacheDir() + "/"));
		assertNotEquals(path, map.createPath(B));
		assertNotEquals(path, map.createPath("http://other.example.net/audio/a.wav"));
		assertNotEquals(path, map.createPath(A + "?id=2"));
	}

	@Test
	public void mergeFromLetsTheArgumentWin() {
		map.setPath(A, "/cache/a.wav");
		map.setDownloaded(A, true);
		map.setStatus(A, CacheItemStatus.DOWNLOADED);
		map.setStatus(B, CacheItemStatus.QUEUED);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(A, CacheItemStatus.READY);
		other.setProgress(A, 7);
		String c = "http://radio.example.net/audio/c.wav";
		other.setStatus(c, CacheItemStatus.ERROR);
		map.mergeFrom(other);
		// A's path and downloaded flag from map are gone, so the item from other replaces the old
		// one whole. B, absent from other, stays, and c is added.
		assertItem(map.getItem(A), A, "", false, CacheItemStatus.READY, 7);
		assertEquals(CacheItemStatus.QUEUED, map.getStatus(B));
		assertEquals(CacheItemStatus.ERROR, map.getStatus(c));
	}

	@Test
	public void statusCallbackOnEachChange() {
		List<String> calls = new ArrayList<>();
		map.statusCallback = (key, status) -> calls.add(key + " " + status);
		map.setStatus(A, CacheItemStatus.QUEUED);
		map.setPath(A, "/cache/a.wav");
		map.setDownloaded(A, true);
		map.setProgress(B, 3);
		// The callback fires on every setter and reports the item's status at that moment. B has
		// no status yet, so its progress change reports NONE.
		assertEquals(Arrays.asList(A + " QUEUED", A + " QUEUED", A + " QUEUED", B + " NONE"), calls);
	}

	@Test
	public void fileFormatRoundTrip() throws Exception {
		map.setPath(A, "/cache/ä.wav");
		map.setDownloaded(A, true);
		map.setStatus(A, CacheItemStatus.DOWNLOADED);
		map.setProgress(A, 1234);
		map.setStatus(B, CacheItemStatus.ERROR);
		AudioCacheMap older = new AudioCacheMap(null);
		older.setStatus("http://radio.example.net/old.wav", CacheItemStatus.READY);
		// older is written first and then overwritten by map, so the file read back holds only
		// map's entries. The non-ASCII path checks that the text survives the round trip, and no
		// .tmp file may remain.
		older.writeFile(app, "t.dat");
		map.writeFile(app, "t.dat");

		AudioCacheMap read = AudioCacheMap.readFile(app, "t.dat");
		assertItem(read.getItem(A), A, "/cache/ä.wav", true, CacheItemStatus.DOWNLOADED, 1234);
		assertItem(read.getItem(B), B, "", false, CacheItemStatus.ERROR, 0);
		assertFalse(read.contains("http://radio.example.net/old.wav"));
		assertFalse(app.getFileStreamPath("t.dat.tmp").exists());

		// A missing file gives null, while a file that exists but does not hold a valid map must
		// throw IOException.
		assertNull(AudioCacheMap.readFile(app, "none.dat"));
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] {0, 0, 0, 9});
		}
		try {
			AudioCacheMap.readFile(app, "bad.dat");
			fail();
		} catch (IOException expected) {
		}
	}
}
