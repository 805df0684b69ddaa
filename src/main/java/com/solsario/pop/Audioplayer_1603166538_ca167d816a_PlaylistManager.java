/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread that IntentService
 * provides, and reports each outcome as a local broadcast. A LOAD stores its result in the static
 * current playlist, EXPAND builds a larger playlist from it and replaces it, and SAVE writes it to
 * a file, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each step's status
 * is kept in a field for the broadcasts and also written to SharedPreferences, so the static
 * status queries work from any component without a running instance. Cancellation arrives on the
 * main thread through onStartCommand or onDestroy and reaches the worker through the volatile
 * loader, expander and cancelled fields.
 */
package com.solsario.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603166538_ca167d816a_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.solsario.pop.Audioplayer_1603166538_ca167d816a.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Name of the preferences file holding the persisted status under STATUS_KEY.
     */
    private static final String PREFERENCES = "com.solsario.pop.Audioplayer_1603166538_ca167d816a.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.solsario.pop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solsario.pop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.solsario.pop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander are kept in fields so the main thread can cancel work that is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; the broadcasts put its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1603166538_ca167d816a_PlaylistManager() {
        super("Audioplayer_1603166538_ca167d816a_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a write in progress is not marked
        // cancelled; a loader that is still reading or writing in any other state is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent takes queued intents one at a time and
        // would see it only after the current job ends; the intent is still passed on to super and
        // queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation of any
            // remaining work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, and any of the three signals wins over a
                // playlist that was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means STALE, NOT_FOUND or ERROR_LOADING, and the broadcast
                // carries that status so receivers can tell an old file from a missing one.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, control falls to the end of this branch, giving
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist srcPlaylist = getCurrentPlaylist();
                Playlist result = null;
                String playlistId = null;
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename that is
                    // not the empty string.
                    boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (srcPlaylist != null &&
                            (resources = getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(srcPlaylist.id,
                                    srcPlaylist.name)) != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The source playlist's volume and cue-spacing settings are copied so the
                        // expanded playlist keeps them.
                        expander.trackVolume = srcPlaylist.trackVolume;
                        expander.spaceBeforeCue = srcPlaylist.spaceBeforeCue;
                        expander.cueVolume = srcPlaylist.cueVolume;
                        expander.spaceAfterCue = srcPlaylist.spaceAfterCue;
                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    // Cancellation is checked after build, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    boolean isExpanded = result != null;
                    if (isExpanded)
                        setStatus(PlaylistStatus.EXPANDED);
                    if (isExpanded) {
                        // AudioService is told about the result before the current playlist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // When saving follows, status goes EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING, and the saved or error broadcast follows the expanded one.
                        if (shouldSave) {
                            savePlaylist(result, filename);
                            return;
                        }
                        return;
                    }
                    // Reached when build returned null without a cancellation.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; a null current playlist or empty
                // filename becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist srcPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcPlaylist, filename);
                return;
            }
            // The real handling was done in onStartCommand, so the queued CANCEL has nothing left
            // to do.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Returns a playlist only if the file loads and is recent enough, and sets status to FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled, it returns null and leaves
     * status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before open, so the age is measured from the start of the load.
            long modifiedTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is 3600000
            // and the file is read; a timestamp in the future gives a negative age and STALE;
            // maxAge 0 or below accepts any age.
            long age = modifiedTime - loader.timestamp;
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                Playlist playlist2 = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the playlist is returned, that is, before
                // onHandleIntent sets it as current and broadcasts.
                AudioService.onPlaylistLoaded(playlist2);
                playlist = playlist2;
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return playlist;
        } catch (FileNotFoundException err) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException err) {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
        // made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, and onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            // SAVED is set only after write returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException err) {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the persisted copy, so broadcasts and the static queries agree.
     */
    private void setStatus(PlaylistStatus status2) {
        status = status2;
        saveStatus(STATUS_KEY, status2);
    }

    private void saveStatus(String status, PlaylistStatus status2) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, which is fine here on the worker
        // thread.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(status, status2.name());
        editor.commit();
    }

    /**
     * Reads the persisted value, not the instance field, and returns UNKNOWN when nothing was
     * saved; stored strings come from name(), so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        String status = null;
        PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status2 = PlaylistStatus.valueOf(status);
        }
        return status2;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for either in-progress state; these helpers let callers avoid queueing work
     * that conflicts with a running job.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603166538_ca167d816a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist, so loads started from this intent
        // never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status extra comes from the field, so callers set status before calling; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Lets receivers build the broadcast action names to register for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
