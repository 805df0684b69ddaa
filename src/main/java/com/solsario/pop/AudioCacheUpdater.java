/*
 * Marks one key as downloaded in a cache file while running as a foreground service. It prefers
 * the map AudioCacheService already holds under that name, so the live map and its file stay in
 * step. With none registered, it reads the file into a map that is written back but never
 * registered. The steps run in a fixed order: find the map, check for destruction, set path, flag
 * and status, then rewrite the whole file.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (its one action is
 * SET_DOWNLOADED): it marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one read from that file), writes the file, and answers
 * SAVED, CANCELLED or ERROR with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT
 * among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.solsario.pop.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.solsario.pop.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.solsario.pop.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solsario.pop.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.solsario.pop.extra.KEY";
    private static final String EXTRA_PATH = "com.solsario.pop.extra.PATH";
    /**
     * This differs from the saver's id 1, so both services can be in the foreground at once, each
     * with its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is destroyed; an update not yet written is then reported cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go into the foreground itself.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the reply, which lets receivers match it to the key,
        // the path and any playback extras.
        broadcastIntent.putExtras(intent.getExtras());
        try {
            AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
            if (cacheMap == null) {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // request ends as ERROR.
                try (InputStream in = openFileInput(filename)) {
                    cacheMap = AudioCacheMap.read(in);
                }
            }
            // Checked before any change, so a cancelled update neither alters the registered map
            // nor rewrites the file.
            if (this.destroyed) {
                broadcastIntent.setAction(BROADCAST_CANCELLED);
            } else {
                cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                cacheMap.setFileFlag(key, true);
                // On a registered map this can fire its status listener. A map just read from the
                // file has no listener set.
                cacheMap.setFileStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is overwritten with the full map, not only this entry.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                broadcastIntent.setAction(BROADCAST_SAVED);
            }
        } catch (IOException | JSONException ex) {
            broadcastIntent.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
