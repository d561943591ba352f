/*
 * Saves one registered cache map per intent on the IntentService worker thread, running in the
 * foreground with a small notification. Each request is answered with a local broadcast of SAVED
 * or ERROR carrying the file name.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes a cache map registered with AudioCacheService to the app's private file.
public class AudioCacheSaver extends IntentService {

    private final static String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps059";
    /**
     * The notification channel id; the channel must exist on platforms that use notification
     * channels.
     */
    private final static String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    private final static String EXTRA_FILENAME =
            PACKAGE_PREFIX + ".extra.FILENAME";

    private final static String BROADCAST_SAVED =
            PACKAGE_PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    private final static String BROADCAST_ERROR =
            PACKAGE_PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The small notification of the services that save the audio cache.
    static Notification createNotification(Context context) {
        // Shared by the cache services; the notification has only a title and an icon and shows no
        // timestamp.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_AUDIO_CACHE)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start, before the intent is queued, so the service
        // is in the foreground before the work begins.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, covering both a file name with no registered map and a failed
        // write.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.writeFile(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                // Answer with ERROR
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed back, unlike the loader, which copies every extra of the
        // request.
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true removes the notification after each request is handled, and the next start puts the
        // service back in the foreground.
        stopForeground(true);
    }
}
