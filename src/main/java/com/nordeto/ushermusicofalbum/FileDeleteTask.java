/*
 * Deletes one file on a background thread and hands the result of File.delete to the callback on
 * the main thread, where onPostExecute runs.
 */
package com.nordeto.ushermusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback on it whether it went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute needs at least one.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
