package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151888_PlaylistManager extends IntentService
{	// There can be only one current playlist.
	private static Playlist currentPlaylist = null;

	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.";

	// Actions for Intents.
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.action.SAVE";

	// Broadcasts for Intents.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager.broadcast.ERROR";

	// Extras for Intents.
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Preferences file holding the status.
	private static final String PLAYLIST_PREFERENCES = "com.E.L.I.lab.dev3939.andapps059.Audio151888.PlaylistManager";
	private static final String STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Keep track of our LocalBroadcastManager
	private LocalBroadcastManager localBroadcast;
	// Only one PlaylistFile or PlaylistExpander active at a time. Retain a reference so we can cancel.
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio151888_PlaylistManager()
    {
        super("Audio151888_PlaylistManager");
    }

	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Creates an intent that starts this service to perform the LOAD action with
	 * the given parameters. If the service is already performing a task this action
	 * will be queued.
	 * 
	 * @param context
	 *            .
	 * @param fileName
	 *            The file name of the file to load.
	 * @return An intent to start this service.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Audio151888_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		// Don't expire this playlist.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param fileName the filename of the file to load.
	 * @param maxAge maximum age of the file in milliseconds, 0 for no limit.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
			try
			{
				long now = java.lang.System.currentTimeMillis();
				playlistFile.open(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestampMillis;
					if (maxAge > 0
							&& (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					pl = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(pl);
				}
			} catch (final FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return pl;
	}

	/**
	 * Return the current playlist status.
	 * @param cw The ContextWrapper is needed in order to get a reference to the SharedPreferences.
	 * @return The PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw
				.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Set (saved) current playlist.
	 * 
	 * @param pl
	 *            Playlist.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Save a playlist to a file.
	 * 
	 * @param pl
	 *            Playlist.
	 * @param fileName
	 *            File name.
	 */
	private void savePlaylist(final Playlist pl, final String fileName)
	{
		if (pl == null || fileName == null || "".equals(fileName))
		{
			// sanity check ...
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(pl);
		if (playlistFile == null)
			return;
		try
		{
			playlistFile.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// And send LocalBroadcast...
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcast.sendBroadcast(intent);

			return;
		} catch (final IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Send notification and exit
		broadcastError(fileName, null);
	}

	/**
	 * Update current status in the SharedPreferences.
	 * 
	 * @param pls
	 *            Current playlist status.
	 */
	private void setStatus(PlaylistStatus pls)
	{
		status = pls;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES,
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(STATUS, pls.name());
				ed.commit();
			}
		}
	}

	/**
	 * Send broadcast for filename associated with error.
	 * 
	 * @param fileName
	 *            (optional) File name.
	 * @param playlistId
	 *            (optional) Playlist id.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// Send notification and exit
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * 
	 * @return Last loaded/expanded/saved playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Whether playlist is current being expanded.
	 * 
	 * @param cw
	 *            .
	 * @return Whether playlist is current being expanded.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether playlist is current being loaded or expanded.
	 * 
	 * @param cw
	 *            .
	 * @return Whether playlist is current being loaded or exanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus plStatus = readStatus(cw);
		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether playlist is current being saved or expanded.
	 * 
	 * @param cw
	 *            .
	 * @return Whether playlist is current being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus plStatus = readStatus(cw);
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get instance of local broadcast manager
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a running load or expansion, but not a save.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
					playlistFile.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist pl = loadPlaylist(fileName, maxAge);

				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (pl == null) // loadPlaylist may have set STALE, NOT_FOUND or ERROR_LOADING
				{
					// Send notification
					Intent pl_intent = new Intent();
					pl_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					pl_intent.addCategory(Intent.CATEGORY_DEFAULT);

					pl_intent.putExtra(EXTRA_STATUS, status.name());
					pl_intent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcast.sendBroadcast(pl_intent);

					return;
				}

				if (pl != null)
				{
					// Send notification
					Intent pl_intent = new Intent();
					pl_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;

					pl_intent.putExtra(EXTRA_FILENAME, fileName);
					pl_intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					localBroadcast.sendBroadcast(pl_intent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;

				Playlist old_pl = currentPlaylist;
				if (old_pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = old_pl.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final boolean save_after_expanding = (!""
						.equals(fileName) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					// was already cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old_pl.id);
					return;
				}
				else if (old_pl != null)
				{
					Resources rsrs = getResources();
					if (rsrs != null)
					{
						expander = new Playlist.PlaylistExpander(old_pl.id, old_pl.name);
						if (expander != null)
						{

							String[] files = rsrs.getStringArray(filesResId);
							String[] titles = rsrs
									.getStringArray(titlesResId);
							String[] descriptions = rsrs
									.getStringArray(descriptionsResId);
							String[] trackTypes = rsrs
									.getStringArray(trackTypesResId);

							expander.description = old_pl.description;
							expander.category = old_pl.category;
							expander.startTrack = old_pl.startTrack;
							expander.repeatMode = old_pl.repeatMode;
							expander.path = old_pl.audioFolder;

							pl = expander.expand(files, titles,
									descriptions, trackTypes).toPlaylist();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					// was cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (pl != null)
					setStatus(PlaylistStatus.EXPANDED);
				else
				{
					// Send notification and return
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Hand the player the expanded version of the playlist it may be playing.
				AudioService.onPlaylistExpanded(pl);

				// Send notification
				if (pl != null)
				{
					Intent pl_intent = new Intent();
					pl_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					pl_intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					localBroadcast.sendBroadcast(pl_intent);
				}
				if (save_after_expanding)
				{
						savePlaylist(pl, fileName);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
