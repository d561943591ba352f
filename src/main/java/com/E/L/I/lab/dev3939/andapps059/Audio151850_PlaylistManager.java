/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences under "STATUS", so the static helpers can report progress to
 * other components without a bound service. Loading parses a file and can reject it as stale by
 * its timestamp; expanding builds a new playlist from four string-array resources using the
 * playback settings of the current playlist; saving writes a playlist to a file. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and expand and save
 * read it. A cancel intent is acted on in onStartCommand, so it can interrupt work already
 * running.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * onHandleIntent runs on the worker thread while onStartCommand and onDestroy run on the main
 * thread; the loader, expander, status and cancel flag are touched from both sides and are
 * volatile so a write on one thread is seen by the other.
 */
public class Audio151850_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps059.Audio151850.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so callers must use these constants
     * rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps059.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the save filename is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
     * fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151850_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   //  0 disables the age check
        return intent;
    }

    /**
     *  Loader for playlist file.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     *  Expander for playlist file.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status of playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     *  broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     *  current playlist
     */
    private static Playlist currentPlaylist;

    /**
     *  constructor
     */
    public Audio151850_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio151850_PlaylistManager");
    }

    /**
     * Loads playlist from specified file.
     * @param filename Name of file to load.
     * @param maxAge Maximum age of file.
     * @return Playlist object (or null if it was not loaded).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed; on cancel
        // or failure without an exception the status is left as the caller set it.
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can set its stop reason while open() is
        // still reading.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before opening, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestampMillis;

                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // maxAge and the file is STALE; a timestamp in the future gives a negative age
                    // and is also STALE; maxAge of zero or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads current status of playlist from shared preferences.
     * @param contextWrapper Context wrapper.
     * @return Playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored name matching no constant
        // would make valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must use the same file name and mode 0 (MODE_PRIVATE) as setStatus, or it would read a
        // different preferences file.
        SharedPreferences playlistPreferences =
            contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps059.Audio151850.PlaylistManager", 0);

        if (playlistPreferences != null) {
            if (playlistPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * The prefix shared by every action and broadcast name declared here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the value is shared across service instances and is what later EXPAND and SAVE
     * requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the loader field so a cancel request sets its stop reason too;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // Skips the error status and broadcast below.
                    return;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets status of playlist.
     * @param newStatus New status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the not-loaded broadcast read it for
        // their status extra.
        status = newStatus;

        SharedPreferences playlistPreferences =
            getSharedPreferences("com.E.L.I.lab.dev3939.andapps059.Audio151850.PlaylistManager", 0);

        if (playlistPreferences != null) {
            SharedPreferences.Editor editor = playlistPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus called elsewhere sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error / status message.
     * @param filename Name of playlist file.
     * @param playlistId ID of playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so callers must call setStatus before this; filename and
        // playlist ID extras are omitted when null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether playlist is loading or expanding.
     *
     * @param contextWrapper Context wrapper.
     * @return True if playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, which survives the service instance, so this reports the last
        // recorded step rather than whether work is actually running.
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist is saving or expanding.
     *
     * @param contextWrapper Context wrapper.
     * @return True if playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist is expanding.
     *
     * @param contextWrapper Context wrapper.
     * @return True if playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent call, so the broadcast manager
        // is ready for every handler.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not stopped here; any other read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 86,400,000 ms and applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);   // default to 1 day;

                if (filename != null && !"".equals(filename)) {
                 final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals reports CANCELLED_LOADING even if a playlist
                    // was produced, and currentPlaylist is then left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when the load succeeds and was
                                // not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set during loading, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so a setCurrentPlaylist call during expansion does not change
                // the playlist being expanded.
                final Playlist shufflePlaylist = currentPlaylist;

                if (shufflePlaylist != null) {
                    final String playlistId = shufflePlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can be requested
                    // with no name; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts ends the request without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shufflePlaylist.id);
                        return;
                    } else {
                        if (shufflePlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand() runs.
                                expander = new Playlist.PlaylistExpander(shufflePlaylist.id, shufflePlaylist.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    // The expanded playlist keeps the source playlist's shuffle,
                                    // repeat, start point and audio folder.
                                    expander.shuffleMode = shufflePlaylist.shuffleMode;
                                    expander.repeatMode = shufflePlaylist.repeatMode;
                                    expander.startTrack = shufflePlaylist.startTrack;
                                    expander.startPosition = shufflePlaylist.startPosition;
                                    expander.path = shufflePlaylist.audioFolder;

                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins even if a playlist was produced, and
                    // currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if nothing has been loaded or set it is
                // null and the request ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audio151850_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a loader or
     * expander that the worker thread is still using.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio151850_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is never reset in this instance; a new service instance starts with it
                // false.
                cancelled = true;

                if (loader != null) {
                    loader.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service even if other intents are still queued; onDestroy then also
                // stops any running loader or expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
