/*
 * Deletes one file off the main thread and reports on the main thread whether the delete
 * succeeded. Only the first path given is used.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.os.AsyncTask;

import java.io.File;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean isDeleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Fails with an index error when started with no paths.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onDeleted(isDeleted);
    }
}
