/*
 * Marks one key as downloaded in a named audio cache file, on the IntentService worker thread,
 * while a foreground notification is shown. A SET_DOWNLOADED request carries the cache file name,
 * the key and the downloaded file's path. The map for that file is updated and written back, then
 * a local broadcast answers SAVED or ERROR with all of the request's extras.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Records a finished download in a cache file other than AudioCacheService's current one.
public class AudioCacheUpdater extends IntentService {

    private final static String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps059";

    private final static String ACTION_SET_DOWNLOADED =
            PACKAGE_PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    private final static String EXTRA_AUDIO_CACHE_FILENAME =
            PACKAGE_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY =
            PACKAGE_PREFIX + ".extra.KEY";
    private final static String EXTRA_PATH =
            PACKAGE_PREFIX + ".extra.PATH";

    private final static String BROADCAST_SAVED =
            PACKAGE_PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    private final static String BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start command, before the base class queues the intent for
        // onHandleIntent, using the notification AudioCacheSaver builds.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            // ERROR is the default, so an IOException from reading or writing the map leaves it,
            // and SAVED is set only after writeFile returns.
            String action = BROADCAST_ERROR;
            try {
                // Takes the map AudioCacheService returns for this file name, else reads the file,
                // else starts a new map, so a first download still gets written.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = AudioCacheMap.readFile(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.writeFile(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                // Answer with ERROR
            }
            // The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT of the request.
            final Intent reply = new Intent(action);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, the cache file name included, so receivers can
            // match the reply to their request.
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        // Runs after each handled intent, whatever its action.
        stopForeground(true);
    }
}
