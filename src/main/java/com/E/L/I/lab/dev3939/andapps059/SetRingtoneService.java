/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, asset folder and sound
 * type from the intent, opens the track with openTrack, and registers a copy in the media store
 * inside the folder that getDirectory picks for the type. From Android Q on, the media store
 * creates the file and hands out a stream that copy fills. Before Q, copyTrack writes the file
 * itself and the new row points at its absolute path. The copy is then set as the default sound of
 * that type, and one local broadcast, RINGTONE_SET or ERROR, reports the outcome.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder and makes it the
 * default sound of that kind.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps059.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone, and getDirectory also sends any unrecognised type to the
		// ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so an exception or a null uri at any step leaves the failure broadcast
		// in place.
		String result = BROADCAST_ERROR;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For a ringtone, notification or alarm, exactly one of these three flags is true; any
			// other type leaves all three false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the shared folder (it takes no path) and hands it out to write
				InputStream in = openTrack(item, folder);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(item.uri).getName());
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// On a null uri the stream is only closed, and the check after the branch turns
				// this into an IOException.
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					in.close();
				}
			} else {
				File file = copyTrack(item, folder, type);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
				// replace the entry of an earlier copy of the same file
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (uri == null) {
				throw new IOException("Cannot add " + item.uri + " to the media store");
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, so a missing AUDIO_ITEM extra (a
			// NullPointerException on item.title) ends in the ERROR broadcast rather than a crash.
			Log.w(TAG, "Unable to set the sound", e);
		}
		Intent broadcast = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// Copies the bundled asset, remote file or local file into the shared folder for its type
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The name is the last segment of item.uri, so "audio/chime.wav" becomes "chime.wav". A
		// later copy with the same name overwrites the file.
		File file = new File(dir, new File(item.uri).getName());
		copy(openTrack(item, folder), new FileOutputStream(file));
		return file;
	}

	private static String getDirectory(int type) {
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		return directory;
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isLocalAsset()) {
			// The asset path is the folder plus the uri, so folder "Audio151839" and uri
			// "chime.wav" open "Audio151839/chime.wav".
			return getAssets().open(folder + "/" + item.uri);
		} else if (item.uri.contains("://")) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * The nested finally blocks close both streams even when a read, a write or out.close()
	 * throws. The output is closed first, then the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
