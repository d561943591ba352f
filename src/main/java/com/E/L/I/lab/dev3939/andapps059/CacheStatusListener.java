/*
 * Declares the callback told when a cache entry's status changes.
 */
package com.E.L.I.lab.dev3939.andapps059;

interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
