/*
 * Drives SetRingtoneService directly through Robolectric with a bundled-asset AudioItem and
 * records which of its two local broadcasts comes back, RINGTONE_SET or ERROR. One test sets the
 * same asset as each kind of sound and follows the default URI for that kind into the media store,
 * to check that the copied file sits in the matching public folder and has the asset's length. The
 * other test asks for an asset that does not exist.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The prefix shared by the service's action and extra names: its fully qualified class name
	 * plus a dot.
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		// Clearing the singleton makes getInstance build a manager for this test's application,
		// instead of returning one an earlier test created with that test's receiver still
		// registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent's categories must all be in the filter for it to match, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void setsBundledTrackAsEachKindOfSound() throws Exception {
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			// run returns the first action received, so each pass proves success before the file
			// is examined.
			assertEquals(P + "RINGTONE_SET", run("morning_tone.wav", types[i]));
			// the media store names the file in the type's folder
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// Only the DATA column, the file path, is asked for, so it is column 0.
			try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
				assertTrue(c.moveToFirst());
				File file = new File(c.getString(0));
				assertEquals(dirs[i], file.getParentFile().getName());
				// Matching the asset descriptor's length checks that the whole asset was copied.
				assertEquals(app.getAssets().openFd("Audio151839/playlist_615938_57219_151839/morning_tone.wav").getLength(),
						file.length());
			}
		}
	}

	@Test
	public void missingAssetSendsError() throws Exception {
		assertEquals(P + "ERROR", run("missing.wav", RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Starts the service with start id 1, then polls up to 250 times at 20 ms (about 5 s), idling
	 * the main looper so a broadcast the service sends can be delivered; gives the first action,
	 * or null when none came in time.
	 */
	private String run(String file, int type) throws Exception {
		AudioItem item = new AudioItem(file, "Morning Tone", "", AudioItem.StreamType.ASSET);
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Audio151839/playlist_615938_57219_151839")
				.putExtra(P + "RINGTONE_TYPE", type);
		results.clear();
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 250 && results.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return results.isEmpty() ? null : results.get(0);
	}
}
