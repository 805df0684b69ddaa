/*
 * Each request is handled in onHandleIntent on IntentService's single worker thread, and
 * cancellation flows in from onStartCommand through the shared cancelledUris set. A download
 * checks that set before it starts and before each read. It skips the network when the target
 * exists and OVERWRITE is false, and rejects HTTP error codes and listed MIME types. It then
 * streams into the temporary file and sends one PROGRESS broadcast per chunk. Every broadcast is
 * local and copies the starting intent's extras, so a receiver can match it by FROM_URI.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file beside
 * TO_PATH that is renamed when the download is complete. It answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the extras it was started with. Its CANCEL action
 * stops the running download of the FROM_URI it names, and ends one still queued before it starts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.solsario.pop.FileDownloader.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_DOWNLOADING = "com.solsario.pop.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.solsario.pop.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.solsario.pop.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.solsario.pop.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.solsario.pop.FileDownloader.broadcast.ERROR";

    /**
     * The FROM_URI, TO_PATH and ERROR_MESSAGE literals are the same strings DownloadHandler uses.
     */
    private static final String EXTRA_FROM_URI = "com.solsario.pop.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.solsario.pop.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.solsario.pop.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.solsario.pop.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solsario.pop.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set only on PROGRESS broadcasts, as longs.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.solsario.pop.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.solsario.pop.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.solsario.pop.extra.ERROR_MESSAGE";

    /**
     * URIs whose CANCEL has come and not yet had its own turn in the queue. onStartCommand adds
     * them on the main thread; the worker thread reads them, for the running download too.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is caught here because onHandleIntent runs queued intents one at a time. A cancel
        // waiting in that queue would arrive only after the download it should stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel intent is still queued; in its turn onHandleIntent forgets its URI, so that
        // later downloads of it go ahead.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A download queued before its CANCEL still finds the URI here, because the CANCEL's own
        // turn comes later.
        if (this.cancelledUris.contains(uri)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file is reported as DOWNLOADED without any request unless OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, BROADCAST_DOWNLOADED);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);
        // The path comes from AudioCacheMap.toTempPath, so nothing is written at TO_PATH until the
        // rename.
        File tempFile = new File(AudioCacheMap.toTempPath(file.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int responseCode = connection.getResponseCode();
            // Any code from 400 up ends with ERROR naming the code and message, for example "HTTP
            // 404 Not Found".
            if (responseCode >= 400) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // The type's parameters, such as "; charset=utf-8", are not compared.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptableTypes != null)
                    && unacceptableTypes.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE,
            // so TOTAL_BYTES can be -1 on every PROGRESS broadcast.
            long total = connection.getContentLength();
            long progress = 0;
            // try-with-resources closes both streams before the checks below, even when the loop
            // ends on a cancel.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The set is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer, or once a blocking read returns.
                while (!this.cancelledUris.contains(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One broadcast per read. A 1,048,576-byte body read in full 8192-byte chunks
                    // sends 128 of them, with PROGRESS_BYTES rising by 8192 each time.
                    Intent progressIntent = broadcastIntent(intent, BROADCAST_PROGRESS);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // A loop that ended by cancellation leaves a partial temporary file, which is deleted
            // instead of renamed.
            if (this.cancelledUris.contains(uri)) {
                tempFile.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else if (tempFile.renameTo(file)) {
                broadcast(intent, BROADCAST_DOWNLOADED);
            } else {
                tempFile.delete();
                broadcastError(intent, "Unable to rename " + tempFile + " to " + file);
            }
        } catch (IOException ex) {
            // Covers connection, read and write failures; the message is the exception's toString,
            // with the class name included.
            tempFile.delete();
            broadcastError(intent, ex.toString());
        } finally {
            // Runs on every path, including the early returns for HTTP errors and unacceptable
            // content types.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastIntent(Intent intent, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the starting intent, so receivers get FROM_URI and TO_PATH back
        // with each broadcast.
        broadcastIntent.putExtras(intent.getExtras());
        return broadcastIntent;
    }

    private void broadcast(Intent intent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, action));
    }

    private void broadcastError(Intent intent, String message) {
        Intent broadcastIntent = broadcastIntent(intent, BROADCAST_ERROR);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
