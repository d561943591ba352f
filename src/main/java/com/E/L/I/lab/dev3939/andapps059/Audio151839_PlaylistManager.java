/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome with local broadcasts. Each step also writes a status name into
 * private shared preferences, so other components can query progress through the static read and
 * is helpers without a service instance. LOAD reads a file through Playlist.PlaylistFile and keeps
 * the result in the static loadedPlaylist. EXPAND builds a new playlist from that one plus four
 * string-array resources and can then save it, and SAVE writes loadedPlaylist, so both need a
 * playlist loaded or set first. CANCEL is handled on the main thread in onStartCommand, which
 * flags and stops the running task while onHandleIntent is still working.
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

public class Audio151839_PlaylistManager extends IntentService {

    /*
     This member will be created only when loading, saving or expanding
     a playlist.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it from the main thread; it keeps its value across later intents handled by the same
     * instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every later LOAD or
     * EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist; only a successful load or expand replaces it here.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; error broadcasts read it to report
     * the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.  ("Audio151839_PlaylistManager" is just a name for the worker thread)
     */
    public Audio151839_PlaylistManager() {
        super("Audio151839_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as any age; a LOAD intent built without this
     * extra falls back to 24 hours instead.
     */
    static Intent createLoadIntent(Context currentApplicationContext, String filename) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.LOAD", null,
                currentApplicationContext, Audio151839_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    /**
     * Returns the playlist only when the file opens and is fresh enough, and otherwise null, with
     * status set to STALE, NOT_FOUND or ERROR_LOADING. On a cancelled or failed open it returns
     * early and leaves the status as LOADING. Example: max age 86,400,000 and a file stamped 25
     * hours earlier gives an age of 90,000,000, so STALE. A timestamp later than now gives a
     * negative age, which is rejected unless max age is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        try {
            fileTask = new Playlist.PlaylistFile();
            if (fileTask == null) return p;

            // Taken before opening, so the age is measured from the start of the load, not from
            // when reading finished.
            long now = System.currentTimeMillis();

            fileTask.open(this, filename);
            if (fileTask.isCancelled() || fileTask.hasFailed()) return p;

            // A max age of zero or less accepts a playlist of any age
            long age = now - fileTask.timestampMillis;
            if (maxAgeMillis <= 0 || (age >= 0 &&
                    age <= maxAgeMillis)) {
                p = fileTask.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } else {
                this.setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException nfe) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Reads the persisted status from any context and returns UNKNOWN when none was ever written;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper callContext) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                callContext.getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager",
                        MODE_PRIVATE
                );
        if (sp != null && sp.contains("STATUS")) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Common prefix of the action and broadcast names used in this class.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * A null or empty name or a null playlist ends in ERROR_SAVING plus an error broadcast. A
     * successful write ends in SAVED plus a PLAYLIST_SAVED broadcast. SAVING is set before writing
     * so that onDestroy leaves the write running.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(p);
            if (fileTask == null) return;
            try {
                fileTask.write(this, filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so the value is
     * stored before the worker thread moves on and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp =
                this.getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager",
                        MODE_PRIVATE
                );
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first; the filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it answers from outside the service; a status
     * stays stored until the next setStatus, even across process restarts.
     */
    static boolean isExpanding(ContextWrapper callContext) {
        return (readStatus(callContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper callContext) {
        PlaylistStatus s = readStatus(callContext);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper callContext) {
        PlaylistStatus s = readStatus(callContext);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches the worker thread, so the broadcast methods can use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file task is not cancelled, so a write in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
                fileTask.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the service stops as usual.
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent
                    .getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME");

            // Without the extra, the max age defaults to 86,400,000 ms, which is 24 hours.
            long maxAgeMillis = intent
                    .getLongExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            24*60*60*1000); // 24 hrs

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // The expander check can see an expander left by an earlier EXPAND handled by this
            // instance.
            if (cancelled ||
                    (fileTask != null && fileTask.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {
                // Notify we loaded a playlist
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only after a successful load.
                    loadedPlaylist = p;
                    i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // Notify we could not load a playlist
                Intent i = new Intent();
                i.setAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why, for example NOT_FOUND, STALE or ERROR_LOADING.
                i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied once, so a concurrent setLoadedPlaylist does not change the source
            // mid-expansion.
            Playlist original = loadedPlaylist;
            Playlist p = null;

            if (original != null) {

                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAs = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME");
                // A null saveAs still passes this test, since "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING.
                boolean save = (! "".equals(saveAs) &&
                        intent.getBooleanExtra(
                            "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    if (original != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(original.id,
                                    original.name);
                            if (expander != null) {
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);

                                // Playback settings are carried over from the original, so the
                                // expanded playlist keeps them.
                                expander.shuffleMode = original.shuffleMode;
                                expander.startFile = original.startFile;
                                expander.startTrack = original.startTrack;
                                expander.startPosition = original.startPosition;
                                expander.path = original.audioFolder;

                                p = expander.expand(files, titles, descriptions,
                                        trackTypes).toPlaylist();
                            }
                        }
                    }
                }
                // onStartCommand may have cancelled the expander while expand ran on this thread.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before any save.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = p;
                        i.putExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED
                    // or error broadcast.
                    if (save) {
                        savePlaylist(p, saveAs);
                    }
                } else {
                    // Notify we could not expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original.id);
                }
            } else { /* original == null */
                // Notify we could not expand the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent
                    .getStringExtra("com.E.L.I.lab.dev3939.andapps059.PlaylistManager.extra.FILENAME");
            // A null loadedPlaylist or a missing filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do - the cancel flag has already been set by onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
        // onHandleIntent is still busy, instead of waiting in the queue. stopSelf then leads to
        // onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps059.Audio151839.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) fileTask.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
