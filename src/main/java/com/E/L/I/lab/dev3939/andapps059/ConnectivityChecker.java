/*
 * Static checks of network and cache directory state, all reading one application context set by
 * setContext. Until setContext runs, each check reports false: no connection, no cache and no
 * automatic downloads.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

class ConnectivityChecker {

    private static Context appContext;

    // Called by AudioCacheService.onCreate.
    static void setContext(Context context) {
        // The application context is kept, not the caller's, so a destroyed service or activity is
        // not held.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        if (appContext == null) {
            return null;
        }
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        final ConnectivityManager manager = getConnectivityManager();
        final NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    static boolean isCacheAvailable() {
        if (appContext == null) {
            return false;
        }
        final File dir = new File(AudioCacheMap.getCacheDir());
        // Creates the directory when missing; the cache counts only if it then exists and is
        // writable.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    // Downloads start by themselves only on a connection that is not metered.
    static boolean isAutoDownloadEnabled() {
        final ConnectivityManager manager = getConnectivityManager();
        // isConnected is false whenever manager is null, so manager is not dereferenced when null.
        return isConnected() && !manager.isActiveNetworkMetered();
    }
}
