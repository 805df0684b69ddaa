/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist file with an age
 * check, expanding the current playlist with tracks from string-array resources, and writing a
 * playlist to a file. onHandleIntent handles queued intents one at a time. A CANCEL intent is
 * caught earlier, in onStartCommand on the main thread, which sets a flag and cancels the live
 * loader or expander. The current playlist sits in a static field: LOAD and EXPAND replace it and
 * SAVE writes it out, so one must be loaded or set before EXPAND or SAVE can succeed. Each step
 * records a status both in a field and in SharedPreferences, where static helpers read it, and
 * each outcome is announced by an in-process LocalBroadcastManager broadcast.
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

public class Audioplayer_1603165517_557d73f8a6_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist survives this service being destroyed between intents and can be
     * read through getLoadedPlaylist without an instance; LOAD and EXPAND replace it only on
     * success.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch objects that
     * onHandleIntent creates on the worker thread; loadPlaylist and savePlaylist each put a fresh
     * loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name,
     * so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent; LOAD checks it after reading, EXPAND before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Lets other code install a playlist so a later EXPAND or SAVE has one to work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running write is left alone when status is SAVING, so a save is not cut short; reads,
        // or writes outside that status, are marked cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if ((this.playlistLoader != null) && ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())))
            {
                // Cancels by setting the state field directly; the LOAD branch sees it through
                // isCancelled.
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before queuing, so a cancel reaches the job already running
        // instead of waiting behind it.
        if ((intent != null) && ("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;

            if (this.playlistLoader != null)
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }

            // super still queues this CANCEL intent, which onHandleIntent then ignores.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.LOAD".equals(action)))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.solsario.pop.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, i.e. 24 hours; createLoadIntent sends 0, which
                // loadPlaylist treats as no age limit.
                long maxAge = intent.getLongExtra("com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename != null) && (!("".equals(filename))))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel sources makes the job count as cancelled even when a
                    // playlist was read, and loadedPlaylist is then kept.
                    if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");

                            // Set before the broadcast, so receivers calling getLoadedPlaylist see
                            // the new playlist; the status stays FRESH from loadPlaylist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why.
                            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.FILENAME", filename);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty filename fails at once, before any loader is made.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.EXPAND".equals(action)))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist last loaded, set or expanded; the FILENAME extra
                // here only names a save target.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                String unexpandedPloaylistId = null;
                if (playlist != null)
                {
                    unexpandedPloaylistId = playlist.id;
                }

                // Each of the four extras must name a string-array resource: an absent one
                // defaults to 0, and getStringArray throws Resources.NotFoundException for an id
                // it cannot find.
                int filesResId = intent.getIntExtra("com.solsario.pop.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solsario.pop.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solsario.pop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solsario.pop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.solsario.pop.PlaylistManager.extra.FILENAME");

                // Needs the flag and a filename other than the empty string; a null filename
                // passes this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.solsario.pop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                // Checked before any resource is read; a cancel arriving during addTracks or build
                // is caught by the expander's isCancelled below.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPloaylistId);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The result keeps the source playlist's id and name, and the next lines
                        // copy its volume and cue spacing.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null)
                        {
                            String[] filenameEntries = resources.getStringArray(filesResId);
                            String[] titleEntries = resources.getStringArray(titlesResId);
                            String[] descriptionEntries = resources.getStringArray(descriptionsResId);
                            String[] trackTypeEntries = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.trackVolume = playlist.trackVolume;

                            this.playlistExpander.spaceBeforeCue = playlist.spaceBeforeCue;
                            this.playlistExpander.cueVolume = playlist.cueVolume;
                            this.playlistExpander.spaceAfterCue = playlist.spaceAfterCue;

                            // A null result from build leads to ERROR_EXPANDING below.
                            expandedPlaylist = this.playlistExpander.addTracks(filenameEntries, titleEntries, descriptionEntries, trackTypeEntries).build();
                        }
                    }
                }
                // A cancel during building wins over a result, so the built playlist is dropped
                // and loadedPlaylist is kept.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPloaylistId);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. loadedPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");

                        // Replaced after AudioService is told but before the broadcast, so
                        // receivers read the expanded playlist.
                        loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        this.broadcastManager.sendBroadcast(broadcastIntent);

                        // Runs in the same job after the broadcast, moving status from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPloaylistId);
                    }
                }
            }
            else if (("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.SAVE".equals(action)))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.solsario.pop.PlaylistManager.extra.FILENAME"));
            }
            else if (("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.CANCEL".equals(action)))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    public Audioplayer_1603165517_557d73f8a6_PlaylistManager()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1603165517_557d73f8a6_PlaylistManager");
    }

    /**
     * Returns null unless the file was read without error or cancel and is fresh enough. On cancel
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // Taken before opening, so age counts from the load's start. Example: maxAge
                // 86,400,000 and a timestamp 7,200,000 ms earlier give age 7,200,000, read as
                // FRESH; a future timestamp gives a negative age and STALE unless maxAge is 0 or
                // less.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // If open leaves the loader cancelled, nothing is set here; the caller's cancel
                // check reports it.
                if (!this.playlistLoader.isCancelled())
                {
                    if (!this.playlistLoader.isFailed())
                    {
                        long age = now - this.playlistLoader.timestamp;
                        if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                        {
                            playlist = this.playlistLoader.read(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fnfEx)
            {
                // Caught before IOException, which FileNotFoundException extends, so a missing
                // file gets its own status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set again because EXPAND also calls this while its status is EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during the write targets this writer.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null)
            {
                return;
            }

            try
            {
                this.playlistLoader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            }
            catch (IOException ex1)
            {
                ex1.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisted so the static helpers can read it without a service instance, also after the
        // service has stopped.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        // Mode 0 is MODE_PRIVATE; readStatus must use the same file name.
        SharedPreferences prefs = this.getSharedPreferences("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager", 0);
        // Before any status was stored the key is absent and UNKNOWN is returned; valueOf expects
        // a name written by storeStatus.
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // These helpers report the last stored status, not the instance field.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.action.LOAD", null, context, Audioplayer_1603165517_557d73f8a6_PlaylistManager.class);

        intent.putExtra("com.solsario.pop.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 skips the freshness check in loadPlaylist, so the file is read however
        // old it is.
        intent.putExtra("com.solsario.pop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Always carries the status name; filename and playlist id are added only when non-null,
        // so receivers must allow for their absence.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");

        broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.solsario.pop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Covers actions and broadcasts only. The extras use the shorter prefix
     * "com.solsario.pop.PlaylistManager.extra.".
     */
    public static String getActionPrefix()
    {
        // Appending action.LOAD, action.EXPAND, action.SAVE, action.CANCEL or
        // broadcast.PLAYLIST_LOADED and the like gives the strings this class compares and sends.
        return "com.solsario.pop.Audioplayer_1603165517_557d73f8a6.PlaylistManager.";
    }
}
