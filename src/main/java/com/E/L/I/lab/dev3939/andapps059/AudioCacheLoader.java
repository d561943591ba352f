/*
 * Handles one request per intent on the IntentService worker thread and always answers with a
 * local broadcast. The broadcast is LOADED when a map was read and registered with
 * AudioCacheService, FILE_NOT_FOUND when there was no file, and ERROR when reading failed.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Reads a cache map from the app's private file and registers it with AudioCacheService.
public class AudioCacheLoader extends IntentService {

    private final static String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps059";

    private final static String EXTRA_FILENAME =
            PACKAGE_PREFIX + ".extra.FILENAME";

    private final static String BROADCAST_LOADED =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    private final static String BROADCAST_FILE_NOT_FOUND =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            final AudioCacheMap map = AudioCacheMap.readFile(this, filename);
            // readFile returns null only when the file does not exist, which is reported apart
            // from a damaged or unreadable file.
            if (map == null) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (IOException ex) {
            // A wrong format version, an unknown status name or any I/O failure ends here, and
            // nothing is registered.
            action = BROADCAST_ERROR;
        }
        // The reply carries FILENAME and MERGE_AND_DELETE of the request.
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so the receiver can match the
        // answer to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
