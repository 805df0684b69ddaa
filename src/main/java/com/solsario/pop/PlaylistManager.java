/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel intents are caught in onStartCommand on
 * the main thread before they are queued: they set a flag and cancel the active loader or
 * expander, which the worker checks once its step finishes. Each step records its progress through
 * setStatus, which also writes it to shared preferences so other components can poll it with
 * getStatus and the isX helpers. The static currentPlaylist is shared state: expand and save read
 * it, and the loaded and expanded broadcasts replace it.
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

/**
 * Manages a playlist in the background. Allows the user to load and save a playlist.
 * Also allows the user to "expand" the current playlist with the tracks listed in
 * resource arrays.
 * <p>
 * This service broadcasts events to signify that it has finished loading, expanding or saving,
 * or that an error occurred. Registered listeners should respond appropriately.
 */
public class PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status; getStatus reads the same file from
     * any context.
     */
    private static final String PREFERENCES = "com.solsario.pop.Audioplayer_1603167759_6abc02e90f.PlaylistManager";
    /**
     * Common prefix of every action and broadcast name below; getActionPrefix hands it to callers.
     */
    private static final String ACTION_PREFIX = "com.solsario.pop.Audioplayer_1603167759_6abc02e90f.PlaylistManager.";

    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys read from request intents and written on outgoing broadcasts; STATUS carries a
     * PlaylistStatus constant name.
     */
    private static final String EXTRA_FILENAME = "com.solsario.pop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solsario.pop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solsario.pop.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status name inside the PREFERENCES file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent has no MAX_AGE extra;
     * createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // 24 hours

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander for the current expand request; its cancelled state is checked after building to
     * choose the outcome.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked after a load returns and before an expand builds.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every send method uses it, so broadcasts require onCreate to have run.
     */
    private LocalBroadcastManager broadcaster;

    // The playlist currently loaded into memory:
    private static Playlist currentPlaylist;

    /**
     * sendLoadedBroadcast and sendExpandedBroadcast also replace this shared playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Null until something sets a playlist, which a load or an expand does only when it succeeds.
     */
    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    /**
     * Default constructor.
     */
    public PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audioplayer_1603167759_6abc02e90f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is cancelled unless the status is SAVING, so a save is left
        // to finish; the loader state is set directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isReading() || this.loader.isWriting()) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // A started or running expansion is cancelled whatever the status.
        if (this.builder != null) {
            if (this.builder.isStarted() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel acts while the
        // worker is busy; the cancel intent is still passed to super and queued.
        if (intent != null) {
            if (PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Requests the service to stop; when it is destroyed, onDestroy again cancels
                // anything still reading, writing or expanding.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxFileAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);
                final Playlist playlist;
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast without a filename extra.
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxFileAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);
                    return;
                }

                // Cancellation wins over the result: even a successfully read playlist ends as
                // CANCELLED_LOADING with an error broadcast, and currentPlaylist is not replaced.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename,null);
                }
                else if (playlist != null) {
                    sendLoadedBroadcast(playlist, filename);
                }
                else {
                    // A null playlist without cancellation keeps the status loadPlaylist left
                    // (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled open), and
                    // that name travels in the STATUS extra.
                    sendNotLoadedBroadcast(filename);
                }
            }
            else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist2;
                // Works on a snapshot of the shared playlist; if none is loaded the expand fails
                // with ERROR_EXPANDING.
                final Playlist playlist = PlaylistManager.currentPlaylist;
                final String playlistId;
                final String filename;
                final boolean saveAfterExpand;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing id extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    saveAfterExpand = !("".equals(filename)) &&
                                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                              false);
                    // A cancel that arrived before this request is honoured before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is created with the snapshot's id and name, so the
                            // expanded playlist keeps the same id in its broadcasts.
                            this.builder = new Playlist.PlaylistExpander(playlist.id,
                                                                         playlist.name);
                            if (this.builder != null) {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String type[] = res.getStringArray(trackTypesResId);
                                // Copy settings from the original playlist:
                                this.builder.trackVolume = playlist.trackVolume;
                                this.builder.spaceBeforeCue = playlist.spaceBeforeCue;
                                this.builder.cueVolume = playlist.cueVolume;
                                this.builder.spaceAfterCue = playlist.spaceAfterCue;
                                playlist2 = this.builder.addTracks(files, titles, descriptions, type).build();
                            }
                            else {
                                playlist2 = null;
                            }
                        }
                        else {
                            playlist2 = null;
                        }
                    }
                    else {
                        playlist2 = null;
                    }
                }
                else {
                    playlistId = null;
                    playlist2 = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                    return;
                }

                // A cancel during the build makes it end as CANCELLED_EXPANDING even if build
                // returned a playlist.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                }
                else if (playlist2 != null) {
                    // Order on success: status, AudioService, the broadcast that makes playlist2
                    // current, then an optional save that sends its own saved or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which becomes current in
                    // sendExpandedBroadcast.
                    AudioService.onPlaylistExpanded(playlist2);
                    sendExpandedBroadcast(playlist2);
                    if (saveAfterExpand) {
                        savePlaylist(playlist2, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                }
            }
            else if (PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(PlaylistManager.currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Attempts to load the given playlist unless it is too old, does not exist,
    // or cannot be read.
    private Playlist loadPlaylist(final String filename, final long maxFileAge) {

        // Sets the final status on every path except a cancelled open, and returns a playlist only
        // after a fresh, successful read.
        Playlist playlist;
        long now,fileAge;

        playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Check to see if the file is too old, exists, and is readable:
                now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the open is cancelled, null is returned and the status stays LOADING; if it
                // fails, the status is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // With maxFileAge 86,400,000 and a timestamp 25 hours old, fileAge is
                    // 90,000,000, over the limit, so the result is STALE and nothing is read; a
                    // future timestamp (negative age) is also stale, and maxFileAge 0 or less
                    // skips the check.
                    fileAge = now - this.loader.timestamp;
                    if (maxFileAge > 0L && (fileAge < 0L || fileAge > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Success returns early after the saved broadcast; every other path, including an
        // IOException from write, falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader; while the status is SAVING, onDestroy leaves this writer
            // running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename,null);
    }

    /**
     * Keeps the field and the preferences in step, so getStatus and the broadcasts see the same
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns any status that the service has persisted to a file, or UNKNOWN if there is nothing
     * persisted.
     *
     * @return  Returns the last status of the PlaylistManager service.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the stored
        // text is not a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so callers need only a context, not the service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status;
        status = PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status;
        status = PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a new Intent, suitable for passing to startService, that loads a playlist from
     * the given file whatever the age of the file.
     *
     * @param context       A context, such as the current Activity.
     * @param filename      The name of the file to load.
     *
     * @return A new Intent object.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component plus action, so startService delivers it to this service and
        // onHandleIntent dispatches on the action.
        final Intent intent = new Intent(PlaylistManager.ACTION_LOAD,
                                         null,
                                         context,
                                         PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // Zero turns off the age check, since loadPlaylist tests age only when maxFileAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * A null playlist sends nothing; the shared playlist is set before sending so receivers
     * calling getCurrentPlaylist get the new one.
     */
    private void sendLoadedBroadcast(final Playlist playlist, final String filename) {
        final Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME,filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Same pattern as the loaded broadcast: currentPlaylist becomes the expanded playlist before
     * receivers are told.
     */
    private void sendExpandedBroadcast(final Playlist playlist) {
        final Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * STATUS is always present; filename and playlist id are added only when non-null, so
     * receivers must expect either to be absent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other classes build the action and broadcast names without access to the private
     * constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
