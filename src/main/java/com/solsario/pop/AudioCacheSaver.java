/*
 * Saves the in-memory cache map from a background worker while running as a foreground service.
 * Each queued request looks up the map AudioCacheService holds under the file name, serialises it
 * with AudioCacheMap.write into the private file of that name, and reports by local broadcast.
 * Once the service is destroyed, a request skips the write entirely.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, and
 * answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.solsario.pop.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.solsario.pop.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.solsario.pop.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.solsario.pop.extra.FILENAME";
    /**
     * This differs from the updater's id 2, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set when the service is destroyed; a save not yet written is then reported cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go into the foreground itself.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        // Calling super keeps IntentService's queueing, which delivers the intent to
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Checked before openFileOutput, because MODE_PRIVATE truncates an existing file. A
        // cancelled save therefore leaves the last saved cache untouched.
        if (this.destroyed) {
            broadcastIntent.setAction(BROADCAST_CANCELLED);
        } else {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                AudioCacheService.getMap(filename).write(out);
                broadcastIntent.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException ex) {
                broadcastIntent.setAction(BROADCAST_ERROR);
            }
        }
        // The broadcast goes out whether the save succeeded, was cancelled or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
