/*
 * Turns one saved cache file into a live map as a queued background service. It opens the private
 * file, parses it with AudioCacheMap.read and, unless the service has been torn down meanwhile,
 * hands the map to AudioCacheService under the same name. Each request ends in one local broadcast
 * that carries the request's extras, so a listener can match each reply to its request.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name,
 * and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME and MERGE_AND_DELETE
 * it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.solsario.pop.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.solsario.pop.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.solsario.pop.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.solsario.pop.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.solsario.pop.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.solsario.pop.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed; a map read but not yet registered is then reported
     * cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // The flag is only echoed back to the listener. Defaulting it to false means a request
        // that lacks it reads as a plain load.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cacheMap = AudioCacheMap.read(in);
            // This check comes after the slow read, so a map parsed after onDestroy is dropped
            // rather than registered.
            if (this.destroyed) {
                broadcastIntent.setAction(BROADCAST_CANCELLED);
            } else {
                AudioCacheService.registerMap(filename, cacheMap);
                broadcastIntent.setAction(BROADCAST_LOADED);
            }
        } catch (FileNotFoundException ex) {
            // This catch has to come before the IOException one, because FileNotFoundException is
            // a subclass of it. A missing file is reported apart from an unreadable or malformed
            // one.
            broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException | JSONException ex) {
            broadcastIntent.setAction(BROADCAST_ERROR);
        }
        // The broadcast is sent on every caught path, errors included, so the requester hears back
        // either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
