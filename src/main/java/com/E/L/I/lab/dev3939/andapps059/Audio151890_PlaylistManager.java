/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file within an age limit, EXPAND builds a fuller playlist from the current one plus
 * string-array resources and may save it, and SAVE writes the current playlist. Each step records
 * a PlaylistStatus in a field and in private shared preferences, which other components poll
 * through the static helpers, and each outcome goes out as a local broadcast. The static current
 * playlist links the jobs: LOAD sets it, EXPAND reads and replaces it, SAVE writes it. CANCEL is
 * handled on the main thread through volatile fields.
 */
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

public class Audio151890_PlaylistManager extends IntentService {
    // There can be only one current playlist.
    private static Playlist currentPlaylist;

    /**
     * Actions and broadcasts share this prefix, while the extras below use a shorter one without
     * the Audio151890 segment, so senders and receivers must use the same constants.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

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
    private static final String PLAYLIST_PREFERENCES = "com.E.L.I.lab.dev3939.andapps059.Audio151890.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it, and broadcastError sends it, so setStatus
     * must run first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcast;
    // Only one PlaylistFile or PlaylistExpander active at a time. Retain a reference so we can cancel.
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches; nothing
     * in this class resets it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Audio151890_PlaylistManager() {
        super("Audio151890_PlaylistManager");
    }

    /**
     * Returns the shared prefix of the action and broadcast names, so code outside the class can
     * match them without the private constants.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * An intent that starts this service to load the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The 0 age turns off loadPlaylist's age check; an intent without this extra gets the
        // one-day default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, so a caller outside the service sees the worker's
     * progress without binding to it; it is UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, so a status left by a service that stopped mid-job
     * keeps answering until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist file no older than maxAge milliseconds (0 for no limit).
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        // Stored in the field before open, so a CANCEL arriving during the read can set its stop
        // reason.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before opening, so time spent reading does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, fileName);
            // A cancelled or failed read skips this block and returns null with the status
            // unchanged, normally the LOADING set by the caller.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = now - playlistFile.timestampMillis;
                // Example: with maxAge 86400000 and a file 90000000 ms old, age exceeds maxAge and
                // the result is STALE. A timestamp in the future gives a negative age, also STALE,
                // and maxAge 0 skips the test.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                pl = playlistFile.createPlaylist(this);
                // FRESH is recorded before AudioService is told of the new playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            }
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // A missing playlist or an empty or null name fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets a CANCEL reach this writer, while onDestroy leaves it alone
        // as long as status is SAVING.
        playlistFile = new Playlist.PlaylistFile(pl);
        try {
            playlistFile.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Only a completed write reaches SAVED and the broadcast naming the file.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus pls) {
        // The field is set first, then commit stores the value synchronously, so readStatus
        // elsewhere sees the new status once this returns.
        status = pls;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS, pls.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, which tells receivers which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every handler broadcasts through it and relies on onCreate having
        // run first.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load or expansion, but not a save.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
                playlistFile.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any check, so isLoadingOrExpanding answers true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
            // A null or empty name fails before loadPlaylist, so no file is opened without a name.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist pl = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after loading and wins over any result, so a playlist read
            // before the CANCEL is neither made current nor announced as loaded.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // LOADED carries the playlist id and NOT_LOADED the status; both carry the file name.
            Intent pl_intent = new Intent(pl != null ? BROADCAST_PLAYLIST_LOADED : BROADCAST_PLAYLIST_NOT_LOADED);
            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
            pl_intent.putExtra(EXTRA_FILENAME, fileName);
            if (pl != null) {
                // Set before the broadcast, so receivers that call getCurrentPlaylist get this
                // playlist.
                currentPlaylist = pl;
                pl_intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            } else {
                // loadPlaylist may have set STALE, NOT_FOUND or ERROR_LOADING
                pl_intent.putExtra(EXTRA_STATUS, status.name());
            }
            localBroadcast.sendBroadcast(pl_intent);
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first, so isExpanding and both combined checks answer true for
            // the whole expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist old_pl = currentPlaylist;
            if (old_pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name passes this test, so a save can be requested without a name and
            // savePlaylist then reports ERROR_SAVING. An empty name turns saving off whatever the
            // extra says.
            boolean save_after_expanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A CANCEL that arrived before the expansion starts is honoured here, before any work
            // is done.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_pl.id);
                return;
            }
            Resources rsrs = getResources();
            // The expander is put in the field before it runs, so a CANCEL or onDestroy can stop
            // it mid-run.
            expander = new Playlist.PlaylistExpander(old_pl.id, old_pl.name);
            expander.path = old_pl.audioFolder;
            expander.shuffleMode = old_pl.shuffleMode;
            expander.repeatMode = old_pl.repeatMode;
            expander.startTrack = old_pl.startTrack;
            // The four extras are resource ids of string arrays, passed in the order files,
            // titles, descriptions, track types.
            Playlist pl = expander.expand(
                    rsrs.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                    rsrs.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                    rsrs.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    rsrs.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).toPlaylist();
            // Cancellation is tested before the null check, so a cancelled run reports
            // CANCELLED_EXPANDING even when it also produced no playlist.
            if (expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_pl.id);
                return;
            }
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, old_pl.id);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // Hand the player the expanded version of the playlist it may be playing.
            AudioService.onPlaylistExpanded(pl);
            Intent pl_intent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast goes out, so receivers see the expanded playlist.
            // The save, if any, follows the broadcast and reports on its own.
            currentPlaylist = pl;
            pl_intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            localBroadcast.sendBroadcast(pl_intent);
            if (save_after_expanding) {
                savePlaylist(pl, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, whether it came from the last load or expansion;
            // if there is none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand().
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it reaches a job
        // still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // A CANCEL intent is still handed to super and queued, and onHandleIntent then matches no
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
