package com.E.L.I.lab.dev3939.andapps059;

class CacheItem {

    enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The cache key: the URI the file is downloaded from.
    String fileName;
    // Where the downloaded file is (or will be) kept.
    String path = "";
    boolean downloaded;
    CacheItemStatus status = CacheItemStatus.NONE;
    // The saved playback position.
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem(fileName);
        item.path = path;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
