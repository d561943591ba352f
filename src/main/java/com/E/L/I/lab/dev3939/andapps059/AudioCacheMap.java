/*
 * Holds cache entries keyed by download URI in insertion order, with every access to the entries
 * guarded by the map's own lock. Setters create an entry on first use and return early when the
 * value is unchanged. Otherwise they notify the status callback after leaving the lock. writeFile
 * and readFile convert a map to a versioned binary file in the app's private storage and back,
 * writing through a temporary file. setContext must run before getCacheDir or createPath, which
 * build paths under a fixed folder of the app cache.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The cache entries of one cache file, by key (the URI of the downloaded file).
// Thread-safe: the saver, loader and updater use maps on their worker threads.
class AudioCacheMap {

    interface CacheDeleteCallback {
        void onDeleteResult(String key, String path, boolean isDeleted);
    }

    /**
     * A single shared instance with no delete callback, so anything stored in it is seen by every
     * holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * readFile rejects a file whose first int differs from this value, so a change to the record
     * layout calls for a new number.
     */
    private final static int FILE_FORMAT_VERSION = 1;
    private final static String CACHE_DIR_NAME = "audio_cache";
    /**
     * Null until setContext runs, and getCacheDir dereferences it.
     */
    private static Context appContext;

    /**
     * Volatile so they can be set from another thread; changed reads statusCallback once into a
     * local so it cannot change between the test and the call.
     */
    volatile CacheDeleteCallback deleteCallback;
    volatile CacheStatusListener.CacheStatusCallback statusCallback;

    /**
     * LinkedHashMap keeps first-insertion order, which writeFile preserves; putting an existing
     * key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // Called by AudioCacheService.onCreate.
    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    static String getCacheDir() {
        return new File(appContext.getCacheDir(), CACHE_DIR_NAME).getAbsolutePath();
    }

    // The same path for the same key: a hash of the key plus its extension.
    String createPath(String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        final int dot = (name == null) ? -1 : name.lastIndexOf('.');
        // The filter strips every character except letters, digits and dots, so the extension
        // cannot add a path separator.
        final String extension = (dot < 0) ? "" : name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(getCacheDir(),
                    String.format("%032x", new BigInteger(1, digest)) + extension).getAbsolutePath();
        } catch (NoSuchAlgorithmException | IOException ex) {
            // Java requires MD5 and UTF-8 to be supported, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() rather than null, so callers need no null check.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        // Unknown keys give NONE rather than null.
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        // Unknown keys give an empty path rather than null.
        return (item != null) ? item.path : "";
    }

    /**
     * Each setter compares under the lock and returns silently if nothing changes. Otherwise it
     * creates the entry if missing and sets the value, then calls changed outside the lock, so the
     * callback never runs while the map is locked.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = items.get(key);
            // A missing key is not an early return: the entry is created with this status and the
            // listener is told.
            if ((item != null) && (item.status == status)) {
                return;
            }
            entry(key).status = status;
        }
        changed(key);
    }

    void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            final CacheItem item = items.get(key);
            if ((item != null) && (item.downloaded == downloaded)) {
                return;
            }
            entry(key).downloaded = downloaded;
        }
        changed(key);
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            final CacheItem item = items.get(key);
            if ((item != null) && (item.progress == progress)) {
                return;
            }
            entry(key).progress = progress;
        }
        // The callback receives the key's status even when only the progress changed.
        changed(key);
    }

    void setPath(String key, String path) {
        synchronized (this) {
            final CacheItem item = items.get(key);
            // path is dereferenced when the key exists, so it must not be null.
            if ((item != null) && path.equals(item.path)) {
                return;
            }
            entry(key).path = path;
        }
        changed(key);
    }

    // Copies the entries of other into this map; those of other win.
    void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock and merged under this one, so the two locks are
        // never held at the same time.
        final List<CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                // Entries are placed by their fileName, and merging sends no status callbacks.
                items.put(item.fileName, item);
            }
        }
    }

    /**
     * Callers must hold the lock; every use here is inside a synchronized block.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        final CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            // getStatus takes the lock again, so the reported status is the one current at this
            // moment, which may already differ from the value just set.
            callback.onStatusChanged(key, getStatus(key));
        }
    }

    /**
     * Copies each entry under the lock, so file writing and merging can iterate without holding
     * it.
     */
    private synchronized List<CacheItem> snapshot() {
        final List<CacheItem> list = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    // The cache file format, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
    // Writes a temporary file and renames it over the app's private file fileName.
    void writeFile(Context context, String fileName) throws IOException {
        // Writing under the .tmp name and renaming afterwards means a failure while writing leaves
        // the previous file in place.
        final String tempName = fileName + ".tmp";
        final List<CacheItem> list = snapshot();
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // Layout: version int and count int, then for each entry fileName, path, downloaded
            // flag, status name and progress; readFile reads them in the same order.
            out.writeInt(FILE_FORMAT_VERSION);
            out.writeInt(list.size());
            for (CacheItem item : list) {
                out.writeUTF(item.fileName);
                // writeUTF throws on a null string, so every entry needs a non-null fileName and
                // path to be saved.
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // A failed rename throws even though the data already reached the temporary file.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to rename " + tempName + " to " + fileName);
        }
    }

    // Returns null if the app has no private file fileName.
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // A missing file is reported as null rather than an exception, so callers can tell it
        // apart from a damaged file.
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_FORMAT_VERSION) {
                throw new IOException("Unknown format of " + fileName);
            }
            // A map read from disk has no delete or status callback until one is set.
            final AudioCacheMap map = new AudioCacheMap(null);
            // A zero or negative count gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is not in the enum, and
                // that is turned into an IOException below.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.fileName, item);
            }
            return map;
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unknown status in " + fileName, ex);
        } finally {
            // The stream is closed on success, on a version mismatch and on failure alike.
            in.close();
        }
    }
}
