/*
 * Keeps an in-memory map of cached audio items keyed by source URL, tied to a named cache file,
 * and drives helper services (loader, saver, downloader, updater) by starting them with intents
 * and reacting to their local broadcasts. startDownload starts FileDownloader, records the key as
 * pending, counts it in activeDownloads and puts the service in the foreground. The receivers undo
 * that bookkeeping on completion, cancel or error, and when the count reaches zero they save if
 * anything changed and leave the foreground. Switching cache files saves the current map and then
 * reuses or loads another, tracked through currentFileName, loadingFileName, savingFileName and
 * nextFileName. Results are re-sent to app components as local broadcasts.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through the action intents handled in onStartCommand, and as a
 * bound service whose binder hands out this instance. Broadcast callbacks, bound calls and start
 * commands all read and change the same fields.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. For a key still in
     * pendingDownloads it closes the download's bookkeeping in the same way as the downloader
     * receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                // A missing or empty key makes the whole broadcast a no-op, including autoplay.
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent fires before any bookkeeping. A CanceledException
                    // is swallowed, so a cancelled intent skips playback without any error being
                    // reported.
                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore the exception
                            }
                        }
                    }
                    // Only a key that is still pending lowers activeDownloads. A key that was
                    // already removed, for example by FileDownloaderReceiver, still produces a
                    // DOWNLOADED broadcast but is not counted down a second time.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties, so null stands for "nothing
                                // pending". isPendingDownload and addPendingDownload both accept
                                // the null set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero. The last finishing download triggers a
                        // save and removes the notification. Example: after two starts the count
                        // is 2; the first finish gives 1 and nothing else happens; the second
                        // gives 0, so saveIfChanged runs and stopForeground(true) drops the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for start, progress, finish, cancel and error. Every
     * branch first checks that the URL is non-empty and that the download concerns this service's
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path;
            String url;
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // startDownload stamps each request with currentFileName. isCurrent is therefore false
            // when the extra is missing or when the service has switched cache files since the
            // download began.
            boolean isCurrent =
                    (audioCacheFilename != null) && audioCacheFilename.equals(currentFileName);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                // A broadcast is accepted only if it came from the current file or if the current
                // map already marks the URL as downloaded. Anything else is ignored.
                if ((url != null) && (url.length() > 0) &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Adding to a set keeps a repeated DOWNLOADING broadcast from creating a
                    // second entry. activeDownloads is not raised here; only startDownload raises
                    // it.
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            // This test starts a new if-chain instead of continuing the one above. An intent
            // carries a single action, so at most one branch still runs per broadcast.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Sets both the downloaded flag and the status, so isCacheItemDownloaded and
                    // getStatus agree afterwards.
                    cacheMap.setDownloaded(url, true);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore the exception
                            }
                        }
                    }
                    // wasPending must be read before the key is removed from the set, because
                    // after removal isPendingDownload would always return false.
                    boolean wasPending = isCurrent || isPendingDownload(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Listeners hear about the finished download before the counter drops and the
                    // service might leave the foreground.
                    broadcastDownloaded(url, path);
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This block runs even when the block above was skipped. When isCurrent is false
                // but the current map already marks the URL as downloaded, both blocks run for the
                // same broadcast.
                if (!isCurrent) {
                    // Download belongs to another cache file: let the updater record it there
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The hand-off happens only when the cache file name, the URL and the target
                    // path are all non-empty.
                    if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() &&
                            (url != null) && !url.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                        // The updater intent carries every extra of the downloader broadcast, such
                        // as the autoplay flag and intent, and then overrides the cache file name,
                        // key and path. It is started as a foreground service.
                        final Intent downloadedIntent = new Intent(
                                UPDATER_ACTION_SET_DOWNLOADED,
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            downloadedIntent.putExtras(intent.getExtras());
                        }
                        downloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                        downloadedIntent.putExtra(EXTRA_KEY, url);
                        downloadedIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, downloadedIntent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    // A missing byte count reads as 0.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    String title;
                    // The notification text is the last path segment. For example,
                    // "/x/cache/a.mp3" gives "a.mp3". A path with no '/' falls back to '\', so
                    // "c:\d\b.mp3" gives "b.mp3". A path with neither separator is shown whole,
                    // and a null path shows "".
                    if (path == null) {
                        title = "";
                    } else {
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) {
                            sep = path.lastIndexOf('\\');
                        }
                        if (sep < 0) {
                            title = path;
                        } else {
                            title = path.substring(sep + 1);
                        }
                    }
                    // The builder is the same one startDownload uses, and startDownload resets its
                    // text to "". The (int) casts keep only the low 32 bits, so byte counts above
                    // Integer.MAX_VALUE do not fit.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    // The CANCELLED status is recorded even when the key is not pending. Only the
                    // counter update below depends on the key being pending.
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) &&
                        (isCurrent || cacheMap.isDownloaded(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                    // A non-empty message is sent with the URL in EXTRA_FILE. Otherwise the
                    // generic broadcastError goes out with an empty EXTRA_FILE, so listeners
                    // cannot tell which URL failed.
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for savingFileName is acted on, so a
     * result for any other name is ignored. Every outcome frees the save slot and then loads the
     * queued nextFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. hasUnsavedChanges
                    // compares it with lastActivityTime, so a cancelled or failed save leaves the
                    // changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the name lets startSaving accept this file again, since it refuses
                    // a name equal to savingFileName.
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A merge-and-delete load, requested by
     * loadIfNotFound, folds another file's map into the current one and removes that file. A
     * normal load is acted on only for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean done = false;
                        if (filename.length() > 0) {
                            // A merge-and-delete load of the current file itself does nothing and
                            // sends no broadcast.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap map = getCacheMap(filename);
                                // If no map is registered under the loaded name, done stays false
                                // and no LOADED broadcast is sent.
                                if (map != null) {
                                    map.deleteCallback = AudioCacheService.this.deleteCallback;
                                    map.statusCallback = AudioCacheService.this.statusListener;
                                    // The entries of the in-memory map are merged into the loaded
                                    // map, and the loaded map then becomes cacheMap. The result
                                    // holds the contents of both.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The merged map is registered under the current file name,
                                    // not the loaded one. If currentFileName is empty,
                                    // registerCacheMap ignores the call.
                                    registerCacheMap(currentFileName, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the loaded file is deleted
                                    // from.
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        final FileDeleteTask deleteTask = new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public void onDeleted(boolean isDeleted) {
                                                        // Only a failed delete is reported; a successful
                                                        // delete stays silent.
                                                        if (!isDeleted) {
                                                            broadcastErrorMessage(path,
                                                                    getString(R.string.unable_to_delete_file, path));
                                                        }
                                                    }
                                                }
                                        );
                                        deleteTask.execute(path);
                                    }
                                    // The name is recorded as not found even when no file existed
                                    // on disk. After that, isFileNotFound makes loadIfNotFound
                                    // skip this name.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    done = true;
                                }
                            }
                        }
                        if (done) {
                            // Moving lastActivityTime past lastSaveTime makes hasUnsavedChanges
                            // true, so the next saveIfChanged writes the merged map under the
                            // current name.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFileName lets loadFile request this name again.
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel counts only when it is for the load in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge-and-delete load whose file is missing is only recorded in preferences,
                // so later loadIfNotFound calls skip it. Listeners get no broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are dropped silently. Only a failure of the
                // load in flight is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Not-found marks are kept as booleans in this preferences file under
     * KEY_FILE_NOT_FOUND_PREFIX plus the cache file name. For example, a cache file "c1" is stored
     * under "notfound_c1".
     */
    private final static String PREFS_FILE_NAME = "AudioCacheService";
    private final static String KEY_FILE_NOT_FOUND_PREFIX = "notfound_";
    private final static String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";
    private final static String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps059";
    /**
     * A static registry of maps by cache file name, shared within the process and reachable
     * through getCacheMap. It is created lazily, so it is null until the first registration.
     * ConcurrentHashMap rejects null keys and values, and registerCacheMap never passes either.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The actions that onStartCommand dispatches on.
     */
    private final static String ACTION_START =
            PACKAGE_PREFIX + ".AudioCache.action.START";
    private final static String ACTION_SAVE_CACHE =
            PACKAGE_PREFIX + ".AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE =
            PACKAGE_PREFIX + ".AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SET_ITEM =
            PACKAGE_PREFIX + ".AudioCache.action.SET_ITEM";
    private final static String ACTION_DOWNLOAD =
            PACKAGE_PREFIX + ".AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE =
            PACKAGE_PREFIX + ".AudioCache.action.DELETE";

    /**
     * Extra keys shared by outgoing requests and incoming broadcasts. The receivers read these
     * same keys from helper broadcasts, so the values must stay in step with what the senders use.
     */
    private final static String EXTRA_FILENAME =
            PACKAGE_PREFIX + ".extra.FILENAME";
    private final static String EXTRA_ONLY_IF_CHANGED =
            PACKAGE_PREFIX + ".extra.ONLY_IF_CHANGED";
    private final static String EXTRA_FROM_URI =
            PACKAGE_PREFIX + ".extra.FROM_URI";
    private final static String EXTRA_TO_PATH =
            PACKAGE_PREFIX + ".extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER =
            PACKAGE_PREFIX + ".extra.ACCEPT_HEADER";
    private final static String EXTRA_AUTOPLAY =
            PACKAGE_PREFIX + ".extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT =
            PACKAGE_PREFIX + ".extra.AUTOPLAY_INTENT";
    private final static String EXTRA_OVERWRITE =
            PACKAGE_PREFIX + ".extra.OVERWRITE";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            PACKAGE_PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_FILE =
            PACKAGE_PREFIX + ".extra.FILE";
    private final static String EXTRA_MERGE_AND_DELETE =
            PACKAGE_PREFIX + ".extra.MERGE_AND_DELETE";
    private final static String EXTRA_AUDIO_CACHE_FILENAME =
            PACKAGE_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_TIMESTAMP =
            PACKAGE_PREFIX + ".extra.TIMESTAMP";
    private final static String EXTRA_KEY =
            PACKAGE_PREFIX + ".extra.KEY";
    private final static String EXTRA_PATH =
            PACKAGE_PREFIX + ".extra.PATH";
    private final static String EXTRA_PROGRESS_BYTES =
            PACKAGE_PREFIX + ".extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES =
            PACKAGE_PREFIX + ".extra.TOTAL_BYTES";

    /**
     * Actions of the local broadcasts this service sends to app components. Every one is sent with
     * CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_LOADED =
            PACKAGE_PREFIX + ".AudioCache.broadcast.LOADED";
    private final static String BROADCAST_SAVED =
            PACKAGE_PREFIX + ".AudioCache.broadcast.SAVED";
    private final static String BROADCAST_DOWNLOADING =
            PACKAGE_PREFIX + ".AudioCache.broadcast.DOWNLOADING";
    private final static String BROADCAST_DOWNLOADED =
            PACKAGE_PREFIX + ".AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".AudioCache.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCache.broadcast.ERROR";
    private final static String BROADCAST_ALREADY_IN_CACHE =
            PACKAGE_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String BROADCAST_DELETED =
            PACKAGE_PREFIX + ".AudioCache.broadcast.DELETED";
    private final static String BROADCAST_STATUS_CHANGE =
            PACKAGE_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE";
    private final static String EXTRA_STATUS =
            PACKAGE_PREFIX + ".extra.STATUS";
    private final static String EXTRA_ERROR_MESSAGE =
            PACKAGE_PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * The cancel action is sent to FileDownloader. The broadcast actions come back from it and are
     * matched by FileDownloaderReceiver.
     */
    private final static String DOWNLOADER_ACTION_CANCEL =
            PACKAGE_PREFIX + ".FileDownloader.action.CANCEL";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADED =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADING =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_BROADCAST_PROGRESS =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_BROADCAST_ERROR =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.ERROR";

    /**
     * Result actions from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private final static String SAVER_BROADCAST_SAVED =
            PACKAGE_PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private final static String LOADER_BROADCAST_LOADED =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_BROADCAST_FILE_NOT_FOUND =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.ERROR";

    /**
     * The set-downloaded action is sent to AudioCacheUpdater. The broadcast actions come back from
     * it.
     */
    private final static String UPDATER_ACTION_SET_DOWNLOADED =
            PACKAGE_PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String UPDATER_BROADCAST_SAVED =
            PACKAGE_PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheUpdater.broadcast.ERROR";

    /**
     * The cache file that cacheMap belongs to; "" means no file has been chosen yet. Each download
     * is stamped with it so that later broadcasts can be matched back to it.
     */
    private String currentFileName = "";
    /**
     * A file to load once the save in flight ends. The saver receiver loads it and then clears it.
     */
    private String nextFileName = "";
    /**
     * The load in flight. It stays null until onCreate sets "". loadFile refuses to request a name
     * while it equals this field.
     */
    private String loadingFileName;
    /**
     * The save in flight. startSaving drops any request for the same name while it is set.
     */
    private String savingFileName;

    /**
     * Unsaved changes exist while lastActivityTime is later than lastSaveTime. Example: a save at
     * t=1000 followed by a status change at t=1500 gives 1500 > 1000, so a save is due.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * The number of downloads started through startDownload that have not yet finished, been
     * cancelled or failed. When it drops to zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress. The set is null whenever it would be empty.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Created on first use and reused afterwards. Text and progress set on it carry over to the
     * next build unless overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An optional extra listener that statusListener forwards every status change to, when it is
     * non-null.
     */
    private CacheStatusListener.CacheStatusCallback statusCallback = null;

    /**
     * Attached to every map the service adopts. The filename argument is sent out as
     * EXTRA_FROM_URI on success, or as EXTRA_FILE in the error message on failure.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
            new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map created at construction has no statusCallback until onCreate attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * An empty or null name is ignored. A null map removes the entry, and any other map replaces
     * whatever was registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Each status change moves lastActivityTime forward, so any status change counts as an unsaved
     * change. It is then broadcast and passed on to statusCallback.
     */
    private CacheStatusListener.CacheStatusCallback statusListener =
            new CacheStatusListener.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves the current map under currentFileName only when changes are pending. startSaving
     * ignores an empty name, so nothing is saved before a file has been chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Static so it can be called with any Context. apply() writes the preference asynchronously.
     */
    private static void markNotFound(Context owner, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences prefs =
                    owner.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_FILE_NOT_FOUND_PREFIX + filename,
                            true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The map is therefore registered under that name
     * before the saver starts. A second request for the name already being saved is dropped, not
     * queued.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)
                && (map != null) && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes toFileName current. It reuses the map registered under that name, or starts an empty
     * one and loads the file. With mergeAndDelete it folds the old in-memory entries into the
     * reused map.
     */
    private void switchCache(String toFileName, boolean mergeAndDelete) {
        AudioCacheMap map = getCacheMap(toFileName);
        if (map == null) {
            // The load runs asynchronously. When its LOADED broadcast arrives for this name, the
            // loader receiver calls switchCache again and then finds a registered map.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(toFileName, cacheMap);
            loadFile(toFileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusListener;
            // No merge happens when the registered map is the current one, since merging a map
            // into itself has nothing to add.
            if (mergeAndDelete && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // The name is updated after cacheMap, so it always names the map that has just been
        // adopted.
        currentFileName = toFileName;
    }

    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * The notification is ongoing, alerts only once and uses the system download icon. Its title
     * says downloading, and each caller fills in the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    NOTIFICATION_CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Loads run as a plain started service. The same name is not requested twice while it is in
     * flight. If the name was queued as nextFileName, the queue is cleared.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * ArraySet stores a repeated key only once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty EXTRA_FILE marks an error that is not tied to any key.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes into EXTRA_FILE and the readable text into EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same name does nothing. If no file is current yet, the in-memory entries are merged into
     * the target. Otherwise the current map is saved under its own name first and the switch
     * happens without a merge. A null name throws NullPointerException at length(), and an empty
     * name is ignored. With no map, for example after onDestroy, the service switches directly
     * without saving.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                } else if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Requests a merge-and-delete load of another file unless that file is marked not found or is
     * the current file. It does not touch loadingFileName, so it can run alongside a normal load.
     * A null name throws at length().
     */
    public final void loadIfNotFound(String toFileName) {
        if ((toFileName.length() > 0)
                && !isFileNotFound(toFileName)
                && !toFileName.equals(currentFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, toFileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Absent entries read as false, so a file never marked is treated as present.
     */
    private boolean isFileNotFound(String filename) {
        if (filename.length() > 0) {
            final SharedPreferences prefs =
                    this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(KEY_FILE_NOT_FOUND_PREFIX + filename,
                        false);
            }
        }
        return false;
    }

    /**
     * Set in onCreate; every broadcast helper depends on it being set.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A shorthand for startDownload without overwrite or autoplay.
     */
    public final boolean queueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file on disk, or a
     * new download was started. Returns false when there is no map, the key is null or empty, or
     * there is no connection.
     */
    public final boolean startDownload(final String key, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the key validation, which is fine because isPendingDownload
        // accepts null.
        if (isPendingDownload(key)) {
            return true;
        }
        // The notification is built from the shared builder with its text cleared, so text left
        // over from a progress update is not shown. It is used only if a download actually starts.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null
                && key != null && key.length() > 0) {
            boolean alreadyCached = false;
            String path = null;
            // A key counts as cached only when the map has it and its file still exists. A missing
            // file leads to a fresh download at a newly created path.
            if (!overwrite && cacheMap.contains(key)) {
                path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    alreadyCached = true;
                }
            }
            if (alreadyCached) {
                // A cache hit sets the item to READY and answers with ALREADY_IN_CACHE, carrying
                // the existing path.
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            } else {
                // Offline returns false without changing the item's status.
                if (ConnectivityChecker.isConnected()) {
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                    final File cacheDir = new File(cacheMap.getCacheDir());
                    // Creates the cache directory if it is missing, before the downloader writes
                    // into it.
                    cacheDir.mkdirs();
                    path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Stamps the request with the current file name. FileDownloaderReceiver
                    // compares it later to compute isCurrent.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always sent overwrite false. The overwrite argument only
                    // decides whether an existing cached file short-circuits the request above.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    final ArrayList<String> badMimeTypes = new ArrayList<>();
                    // Asks the downloader to refuse responses of type text/html.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
                    startService(intent);
                    // The key is marked pending and counted, and the service is put in the
                    // foreground with the same notification id that progress updates reuse. Each
                    // start calls startForeground again.
                    addPendingDownload(key);
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification,
                            notification);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Passes the value through to the current map. It does nothing when there is no map.
     */
    public final void setStatus(String filename, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * Tells listeners that a download began, sending the source URL and the target path.
     */
    private void broadcastDownloading(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes the value through to the current map. It does nothing when there is no map.
     */
    public final void setDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Tells listeners that a download finished, sending the source URL and the target path.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes the value through to the current map. It does nothing when there is no map.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The DOWNLOADER_BROADCAST_CANCELLED
     * that comes back does the bookkeeping. Any other status, a null or empty key, or a missing
     * map is ignored silently.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    final CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
                    if ((status == CacheItem.CacheItemStatus.QUEUED)
                            || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                        final Context context = getApplicationContext();
                        final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL,
                                null, context, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, key);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, for example after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Used both for single-item deletes and for the map's own delete results.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Returns true as soon as the key is found, before an asynchronous delete completes and
     * whatever its outcome. An empty stored path returns true without changing anything. A file
     * that is already gone is just marked not downloaded and READY, with no broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null &&
                key.length() > 0 && cacheMap.contains(key)) {
            final String path = cacheMap.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean isDeleted) {
                            // The map and status change only after a confirmed delete. Listeners
                            // then get DELETED, or an error message on failure.
                            if (isDeleted) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean isCacheItemDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Checks only whether the map has an entry, not whether the file exists. startDownload makes
     * that extra check itself.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns "" instead of null when there is no map.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Sent when a cache file's map has been loaded or merged and is now in use.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a successful save of savingFileName.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by name, so it must be non-null. The key goes into EXTRA_FILE.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance, so clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is set first because every receiver and broadcast helper uses it. On
     * Android O and later the channel must exist before startForeground posts any notification.
     * Each receiver is registered only once, guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setContext(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFICATION CHANNEL AUDIO CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO_CACHE, channelName, NotificationManager.IMPORTANCE_LOW);
            // The channel's notifications are hidden on the lock screen, without badge, lights or
            // vibration, and with low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is never used as the working map; a fresh map replaces it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusListener;
        // FILE DOWNLOADER RECEIVER
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        filter);
            }
        }
        // AUDIO CACHE SAVER RECEIVER
        if (saverReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load slots are cleared when their receivers are registered, so the
                // first request for any name is accepted.
                savingFileName = "";
            }
        }
        // AUDIO CACHE LOADER RECEIVER
        if (loaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // AUDIO CACHE UPDATER RECEIVER
        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        filter);
            }
        }
    }

    /**
     * Expects a non-null intent with an action; a null intent or action throws
     * NullPointerException. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the current file. If that is empty too,
            // saveCache and loadFile ignore the request.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With onlyIfChanged, the save is skipped unless lastActivityTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is not reported back to the sender of the intent.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered first so that no helper broadcast arrives during teardown.
     * Clearing savingFileName before saveIfChanged keeps a save still in flight under the same
     * name from blocking this final one. The callbacks are then detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
