/*
 * Downloads files one at a time on a single worker thread, fed by a queue of request intents.
 * onStartCommand adds a request or applies a CANCEL under the queue lock, and starts a worker when
 * none runs. The worker takes requests in order, streams each to a ".part" file and renames it to
 * the target path. Each step is sent as a local broadcast carrying the request's extras:
 * DOWNLOADING, PROGRESS at most once a second, then DOWNLOADED, CANCELLED or ERROR. When the queue
 * is empty the worker clears itself and calls stopSelf with the last start id.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

// Downloads the files AudioCacheService asks for, one at a time on a worker thread.
public class FileDownloader extends Service {

    private final static String PACKAGE_PREFIX = "com.E.L.I.lab.dev3939.andapps059";

    private final static String ACTION_CANCEL =
            PACKAGE_PREFIX + ".FileDownloader.action.CANCEL";

    private final static String BROADCAST_DOWNLOADING =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_PROGRESS =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_DOWNLOADED =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR =
            PACKAGE_PREFIX + ".FileDownloader.broadcast.ERROR";

    private final static String EXTRA_FROM_URI =
            PACKAGE_PREFIX + ".extra.FROM_URI";
    private final static String EXTRA_TO_PATH =
            PACKAGE_PREFIX + ".extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER =
            PACKAGE_PREFIX + ".extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            PACKAGE_PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_AUDIO_CACHE_FILENAME =
            PACKAGE_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_TIMESTAMP =
            PACKAGE_PREFIX + ".extra.TIMESTAMP";
    private final static String EXTRA_PROGRESS_BYTES =
            PACKAGE_PREFIX + ".extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES =
            PACKAGE_PREFIX + ".extra.TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE =
            PACKAGE_PREFIX + ".extra.ERROR_MESSAGE";

    private final static int TIMEOUT_MILLIS = 30000;
    private final static long PROGRESS_INTERVAL_MILLIS = 1000;

    // The queue and the fields after it are guarded by the queue.
    private final LinkedList<Intent> queue = new LinkedList<>();
    private Intent current;
    private Thread worker;
    /**
     * stopSelf with this id stops the service only if no later start command has arrived.
     */
    private int lastStartId;
    /**
     * Volatile because the worker reads it between reads of the stream, outside the lock, while
     * cancel sets it on the main thread.
     */
    private volatile boolean currentCancelled;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent);
            } else {
                queue.add(intent);
            }
            // A new worker is made only when none runs; one already running picks the request up
            // from the queue.
            if (worker == null) {
                if (queue.isEmpty()) {
                    // A CANCEL with nothing to do still lets the service stop.
                    stopSelf(startId);
                } else {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    // Cancels the queued or running downloads of the same file requested no later than the cancel.
    private void cancel(Intent cancelIntent) {
        // Runs under the queue lock held by onStartCommand, so the worker can't take a request
        // while it is being removed.
        for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
            final Intent request = it.next();
            if (isCancelledBy(request, cancelIntent)) {
                it.remove();
                localBroadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            }
        }
        if ((current != null) && isCancelledBy(current, cancelIntent)) {
            // The running download is stopped by the worker's read loop, which sees the flag and
            // sends CANCELLED itself.
            currentCancelled = true;
        }
    }

    private static boolean isCancelledBy(Intent request, Intent cancelIntent) {
        // Matches on source URI and cache file name. A request without a timestamp counts as 0 and
        // a cancel without one as Long.MAX_VALUE. Example: a request at 100 and a cancel at 150
        // match, but a request re-added at 200 survives that cancel.
        return TextUtils.equals(request.getStringExtra(EXTRA_FROM_URI),
                cancelIntent.getStringExtra(EXTRA_FROM_URI))
                && TextUtils.equals(request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME),
                cancelIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME))
                && (request.getLongExtra(EXTRA_TIMESTAMP, 0)
                <= cancelIntent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
    }

    private void work() {
        while (true) {
            final Intent request;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    current = null;
                    // Cleared under the lock, so a request added after this point sees no worker
                    // and starts a new one.
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                request = queue.removeFirst();
                current = request;
                // Reset for each request, so a cancel of the previous download can't stop this
                // one.
                currentCancelled = false;
            }
            // Runs outside the lock, so requests and cancels can arrive during the download.
            download(request);
        }
    }

    // Every broadcast carries the extras of the request.
    private static Intent reply(String action, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void download(Intent request) {
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Written to a side file first, so the target path appears only once the download is
        // complete.
        final File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(request);
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null) && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            localBroadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, request));
            // An unknown length (-1) is reported as a total of 0.
            final long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            long progressTime = System.currentTimeMillis();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(tempFile);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read, so a cancel takes effect within one
                // buffer of 8192 bytes.
                while (!currentCancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = System.currentTimeMillis();
                    // Example: reads at 0, 400 and 1100 ms since the last report send PROGRESS
                    // only at 1100.
                    if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = now;
                        localBroadcastManager.sendBroadcast(reply(BROADCAST_PROGRESS, request)
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (currentCancelled) {
                // The partial file is dropped and the target path is left untouched.
                tempFile.delete();
                localBroadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            } else if (tempFile.renameTo(new File(toPath))) {
                localBroadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, request));
            } else {
                // Thrown into the catch below, which deletes the part file and sends ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException ex) {
            tempFile.delete();
            localBroadcastManager.sendBroadcast(reply(BROADCAST_ERROR, request)
                    .putExtra(EXTRA_ERROR_MESSAGE, ex.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // GET with the Accept header, following redirects.
    private static HttpURLConnection connect(Intent request) throws IOException {
        final URL url = new URL(request.getStringExtra(EXTRA_FROM_URI));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
        final int code = connection.getResponseCode();
        // Any status outside 200..299 fails, e.g. 404 gives 4 and is refused, while 206 gives 2
        // and passes.
        if (code / 100 != 2) {
            final String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            // Disconnected here because the caller never receives this connection to close it.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }
}
