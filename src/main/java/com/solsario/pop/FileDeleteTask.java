/*
 * Takes the path as the first execute argument; onPostExecute hands the result of File.delete to
 * the callback.
 */
package com.solsario.pop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and tells its callback, on the UI thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete returns false, without throwing, for a missing file
        // or a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onResult(deleted);
    }
}
