/*
 * Keeps an in-memory cache of audio downloads keyed by URI, tied to a named cache file, and hands
 * the work to other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater is started for downloads that belong to a
 * cache file that is no longer current. Commands arrive as intents in onStartCommand or as calls
 * to public methods through the binder from onBind. Results come back as local broadcasts to four
 * inner receivers, which update the current map and announce outcomes under this service's own
 * actions. The current map, current file name, saving and loading guards, pending-download set and
 * its counter are shared by all these paths. A save is due only when a status change is newer than
 * the start of the last confirmed save, and the foreground download notification stays up until
 * the active download counter drops to zero.
 */
package com.solsario.pop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state lives in instance fields at the end of the class plus one static map registry; the
 * receivers are non-static inner classes so they read and write that state directly.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers are fetched once here, and every later broadcast, receiver registration
        // and progress notify goes through them, so those methods rely on onCreate having run
        // first.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // given to NotificationCompat.Builder in getNotificationBuilder, or the download
        // notification would not be shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Keeps the download notification quiet: hidden on the lock screen, with no badge,
            // lights or vibration, at low importance.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // currentCache already has a field initializer, so this only replaces it when it has
        // become null or is AudioCacheMap.EMPTY.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY)
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        // Routes the map's status changes to statusListener, which stamps lastChangeTime; without
        // it isSaveDue would miss those changes.
        this.currentCache.statusListener = this.statusListener;
        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field, so a recreated service registers afresh without doubling up.
        if (this.downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.solsario.pop.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.solsario.pop.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.solsario.pop.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.solsario.pop.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solsario.pop.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if every category on the intent is also in the filter,
            // so senders that add the default category, as this service's own broadcasts do, still
            // match.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, broadcastFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.solsario.pop.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, broadcastFilter);
                // Clears the in-flight save guard that startSaver and the saver receiver compare
                // names against; the field is null until here.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.solsario.pop.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, broadcastFilter);
                // Same reset for the loading guard used by startLoader and the loader receiver.
                this.loadingFileName = "";
            }
        }
        // Collects results from AudioCacheUpdater, which the downloader receiver starts for
        // downloads tagged with a cache file other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.solsario.pop.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solsario.pop.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads its own extras; the save and load actions fall back to currentFileName
        // when no filename extra is given.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
            // When both the extra and currentFileName are empty, filename stays null or empty and
            // startSaver rejects it, so the command does nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((this.currentFileName != null) && (this.currentFileName.length() > 0))
                    filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveDue reports a change after
            // the last confirmed save started; otherwise it runs whenever startSaver's guards
            // allow.
            if (intent.getBooleanExtra("com.solsario.pop.extra.ONLY_IF_CHANGED", false)) {
                if (this.isSaveDue())
                    this.saveCache(filename);
            } else {
                this.saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((this.currentFileName != null) && (this.currentFileName.length() > 0))
                    filename = this.currentFileName;
            }
            // Same fallback as saving; startLoader then ignores an empty name or one whose load is
            // already in flight.
            this.startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solsario.pop.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solsario.pop.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solsario.pop.extra.AUTOPLAY_INTENT");
            // The PendingIntent may be null; downloadFile forwards it to the downloader only when
            // present.
            downloadFile(uri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
            // Deletion works only for keys in the current map; the boolean result is dropped here.
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY asks the system not to recreate the service after killing it unless
        // start intents are pending, so no null-intent restart is requested.
        return START_NOT_STICKY;
    }

    /**
     * Called once per started download, before its FileDownloader starts; the receivers lower the
     * counter when a tracked download ends and remove the notification at zero. Calling
     * startForeground again with the same id only replaces the notification.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloadCount++;
        // Progress updates in FileDownloaderReceiver post under this same id, so they replace the
        // foreground notification instead of adding a second one.
        int notificationId = R.id.audio_download_notification;
        startForeground(notificationId, notification);
    }

    /**
     * Saves under currentFileName only when isSaveDue; used when the last active download ends and
     * on destroy. With an empty currentFileName startSaver does nothing.
     */
    private void saveCurrentIfChanged() {
        if (this.isSaveDue()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Writes the current map under the given name; setCurrentFile calls it before switching away
     * so the outgoing name keeps its own entries.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Skips empty names, a null map, and a second save for the name already being saved. A
        // save for a different name replaces the guard, so saving "a" then "b" before "a" confirms
        // makes the receiver ignore the confirmation for "a".
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(this.savingFileName))) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is published under that name in the
            // static registry, where the public getMap can return it.
            registerMap(filename, cacheMap);
            serviceIntent.putExtra("com.solsario.pop.extra.FILENAME", filename);
            this.savingFileName = filename;
            // Stamped at launch, not at confirmation. Example: change at 100, save started at 200,
            // change at 250; after confirmation lastSaveTime is 200, below 250.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    final void startLoader(String filename) {
        // Rejects empty names and a repeat of the load already in flight; a load for a different
        // name replaces the guard.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFileName))) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.solsario.pop.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(serviceIntent);
            // Clears the queued name once its load is started so the saver receiver does not start
            // it again.
            if (filename.equals(this.queuedFileName))
                this.queuedFileName = "";
        }
    }

    /**
     * Static, so the registry outlives any one service instance and is shared across the process.
     * A null map removes the entry instead of being stored, since ConcurrentHashMap rejects null
     * values; empty names are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            // Created lazily on first registration; getMap returns null until then.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Null for an empty name, before any registration, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getMap(String filename) {
        return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
    }

    /**
     * Starts a load flagged MERGE_AND_DELETE so the loader receiver folds the result in through
     * mergeAndDelete instead of switching files. Unlike startLoader it does not set
     * loadingFileName, so repeated calls each start a loader.
     */
    public final void loadForMerge(String filename) {
        if (filename.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;
            // Skips names flagged by markNotFound in the private preferences file, which happens
            // after a merge load reports the file missing or after a merge succeeds.
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself; mergeAndDelete refuses that case too.
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.solsario.pop.extra.FILENAME", filename);
                serviceIntent.putExtra("com.solsario.pop.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Makes filename current. With no registered map it starts from a fresh empty map, registers
     * it and starts a load, so the merge flag only matters when a map for filename already exists.
     * With an existing map it rewires that map's listeners to this service and, when merge is set,
     * pulls the outgoing map's entries in before replacing it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getMap(filename);
        if (cacheMap == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusListener;
            registerMap(filename, this.currentCache);
            this.startLoader(filename);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            if (merge) {
                // The identity check keeps a map from merging with itself, as when a load result
                // arrives for the map that is already current.
                if ((this.currentCache != null) && (cacheMap != this.currentCache))
                    cacheMap.mergeFrom(this.currentCache);
            }
            this.currentCache = cacheMap;
        }
        // Set in both branches, so download broadcasts tagged with the new name count as for this
        // cache even before its load completes.
        this.currentFileName = filename;
    }

    /**
     * Three cases by the previous name. Same name: nothing happens. No previous name: switchCache
     * with merge. Different previous name: the outgoing map is registered and saved under that
     * name, then switchCache without merge, so moving from "a" to "b" saves "a" and keeps its
     * entries out of "b". With a null currentCache it goes straight to the switch.
     */
    public final void setCurrentFile(String filename) {
        // An empty name is ignored; the name must not be null, since length() is called on it.
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                if (!filename.equals(this.currentFileName)) {
                    if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                        // merge into new cache
                        this.switchCache(filename, true);
                        return;  // don't fall through to switch cache below
                    }
                    // register the outgoing one and save it
                    registerMap(this.currentFileName, this.currentCache);
                    this.saveCache(this.currentFileName);
                } else
                    return;
            }
            // switch to the new one (might or might not be in existence yet)
            this.switchCache(filename, false);
        }
    }

    /**
     * Both times start at 0, so nothing is due until a status change stamps lastChangeTime. A
     * confirmed save then resets this to false, unless a change came after that save started.
     */
    private boolean isSaveDue() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * A set, so adding a URI that is already pending changes nothing; the receivers set the field
     * back to null once its last entry is removed.
     */
    private void addPendingDownload(String filename) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(filename);
    }

    /**
     * Null-safe on both the set and the name, so receivers can call it for any key.
     */
    final boolean isPendingDownload(String filename) {
        return ((this.pendingDownloads != null) && (filename != null) && (this.pendingDownloads.contains(filename)));
    }

    /**
     * Plain request for binder clients: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String uri) {
        return this.downloadFile(uri, false, false, null);
    }

    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so later
     * builds keep the last text and progress unless set again. setOnlyAlertOnce stops repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was just started; false when there is no current map, the URI is null or empty, or
     * ConnectivityUtils reports no connection.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A second request for a URI in flight returns at once, so this method never starts it
        // twice or raises the counter twice.
        if (this.isPendingDownload(uri))
            return true;
        // Built before the checks and used only if a download starts; the empty text clears the
        // file name left by earlier progress updates.
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        if (this.currentCache != null)
            if (uri != null)
                if (uri.length() > 0) {
                    // if the item is already in the cache and the file is in
                    // place, then we don't need to download again
                    if (!overwrite)
                        if (this.currentCache.isCached(uri)) {
                            // The shortcut needs both the map entry and the file; an entry whose
                            // file is gone falls through to a fresh download.
                            String filePath = this.currentCache.getFilePath(uri);
                            File file = new File(filePath);
                            if (file.exists()) {
                                // Marks the item READY and announces ALREADY_IN_CACHE rather than
                                // DOWNLOADED, so no counter or foreground notification is
                                // involved.
                                this.currentCache.setFileStatus(uri, CacheItem.Status.READY);
                                this.broadcastAlreadyInCache(uri, filePath);
                                return true;
                            }
                        }
                    // Without a connection nothing in the map changes and the method returns
                    // false.
                    if (ConnectivityUtils.isAvailable()) {
                        // make sure the directory exists
                        this.currentCache.setFileStatus(uri, CacheItem.Status.QUEUED);
                        File dir = new File(this.currentCache.getDirectory());
                        // The result of mkdirs is not checked; an existing directory is fine.
                        dir.mkdirs();
                        // set/make path and update map
                        String filePath = this.currentCache.makeFilePath(uri);
                        this.currentCache.setFilePath(uri, filePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.solsario.pop.extra.FROM_URI", uri);
                        intent.putExtra("com.solsario.pop.extra.TO_PATH", this.currentCache.getFilePath(uri));
                        intent.putExtra("com.solsario.pop.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.solsario.pop.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file current now; if the user switches
                        // files before it ends, the receiver sees the tag differ from
                        // currentFileName and hands the result to AudioCacheUpdater.
                        intent.putExtra("com.solsario.pop.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        intent.putExtra("com.solsario.pop.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null)
                            intent.putExtra("com.solsario.pop.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        intent.putExtra("com.solsario.pop.extra.OVERWRITE", overwrite);
                        // HTML responses are listed as unacceptable for the downloader, alongside
                        // the audio accept header.
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.solsario.pop.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        // The counter and notification go up before the downloader starts, so its
                        // first broadcast finds the counter already raised.
                        this.showForegroundNotification(notification);
                        startService(intent);
                        // Added to the pending set last; the early return at the top relies on it
                        // for later requests.
                        this.addPendingDownload(uri);
                        return true;
                    }
                }
        return false;
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a cancel sent; the pending set and counter
     * change later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String key) {
        if (this.currentCache != null)
            if (key != null)
                if (key.length() > 0) {
                    CacheItem.Status status = this.currentCache.getStatus(key);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        Intent intent = new Intent("com.solsario.pop.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.solsario.pop.extra.FROM_URI", key);
                        intent.putExtra("com.solsario.pop.extra.TIMESTAMP", System.currentTimeMillis());
                        // Carries the current cache name so the resulting broadcast is recognized
                        // as for this cache.
                        intent.putExtra("com.solsario.pop.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        startService(intent);
                    }
                }
    }

    /**
     * Returns true once the key is cached, including when its path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(String key) {
        if ((this.currentCache != null) && (key != null) && (key.length() > 0))
            if (this.currentCache.isCached(key)) {
                String filePath = this.currentCache.getFilePath(key);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    // get a delete listener -- when file is deleted, we can
                    // update the map and broadcast
                    FileDeleteTask.DeleteCallback listener = new FileDeleteTask.DeleteCallback() {
                        // Runs when the asynchronous delete finishes and reads currentCache at
                        // that moment, so after a file switch it updates the map then current.
                        @Override public final void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setFileFlag(key, false);
                                // The item keeps its entry, with its file flag cleared and status
                                // READY, rather than being removed.
                                currentCache.setFileStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    // if the file is actually there, delete it
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(listener);
                        deleteTask.execute(filePath);
                    } else {
                        this.currentCache.setFileFlag(key, false);
                        this.currentCache.setFileStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        return false;
    }

    static int getDefaultCacheSize() {
        // Capacity for each AudioCacheMap this service creates: in the field initializer, in
        // onCreate and in switchCache.
        return 1024;
    }

    /**
     * These accessors pass straight to the current map and return "", false or CacheItem.empty()
     * when there is none, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null)
            return this.currentCache.getDirectory();
        return "";
    }

    public final CacheItem getItem(String filename) {
        if (this.currentCache != null)
            return this.currentCache.getItem(filename);
        return CacheItem.empty();
    }

    public final boolean isFileReady(String filename) {
        if (this.currentCache != null)
            return this.currentCache.isFileReady(filename);
        return false;
    }

    public final boolean isCached(String filename) {
        if (this.currentCache != null)
            return this.currentCache.isCached(filename);
        return false;
    }

    public final void setFileFlag(String filename, boolean flag) {
        if (this.currentCache != null)
            this.currentCache.setFileFlag(filename, flag);
    }

    public final void setFileSize(String filename, int size) {
        if (this.currentCache != null)
            this.currentCache.setFileSize(filename, size);
    }

    public final void setFileStatus(String filename, CacheItem.Status newStatus) {
        if (this.currentCache != null)
            this.currentCache.setFileStatus(filename, newStatus);
    }

    public final void setFileSizeAndStatus(String filename, int size, CacheItem.Status newStatus) {
        if (this.currentCache != null)
            this.currentCache.setFileSizeAndStatus(filename, size, newStatus);
    }

    public final String getFilePath(String filename) {
        if (this.currentCache != null)
            return this.currentCache.getFilePath(filename);
        return "";
    }

    public final String getTempPath(String filename) {
        if (this.currentCache != null)
            return this.currentCache.getTempPath(filename);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's confirmation no longer
        // reaches this instance; the save guard is cleared here, so startSaver still accepts that
        // save.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling back into a destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, built around this service so clients can call its public methods
        // directly.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Every outgoing broadcast is local to the app and carries the default category; item
     * broadcasts use FROM_URI for the key and TO_PATH for the file path.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.FROM_URI", key);
        intent.putExtra("com.solsario.pop.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already present.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.FROM_URI", key);
        intent.putExtra("com.solsario.pop.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a cache file name, which goes in the FILENAME extra.
     */
    final void broadcastLoaded(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.FILENAME", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.FILENAME", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.FROM_URI", key);
        intent.putExtra("com.solsario.pop.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra, so receivers cannot tell which item
        // failed.
        intent.putExtra("com.solsario.pop.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message; FILE holds the item key.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsario.pop.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.solsario.pop.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and given a Context, so the loader receiver can call it with the outer service. apply
     * updates the in-memory preferences at once and writes to disk in the background. Nothing in
     * this class clears the flag, so loadForMerge skips that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a loaded map for another name into the current file. Example: current "b", merge
     * result "a": the map for "a" takes in "b"'s entries, becomes current and is registered under
     * "b"; the stored file "a" is deleted, flagged not found and dropped from the registry, while
     * currentFileName stays "b". Returns false when the name is current or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.currentFileName))) {
            // must have an existing map to merge with
            AudioCacheMap cacheMap = getMap(filename);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    // merge the current one into it and make it current
                    cacheMap.deleteListener = this.deleteListener;
                    cacheMap.statusListener = this.statusListener;
                    if ((cacheMap != this.currentCache) && (this.currentCache != null))
                        cacheMap.mergeFrom(this.currentCache);
                    this.currentCache = cacheMap;
                    // register ourselves
                    registerMap(this.currentFileName, this.currentCache);
                }

                // delete existent file, if any
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask.DeleteCallback listener = new FileDeleteTask.DeleteCallback() {
                        // The delete result is ignored; the not-found flag is set either way.
                        @Override public final void onResult(boolean deleted) { }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(listener);
                    deleteTask.execute(path);
                }

                // mark the file as not found
                markNotFound(this, filename);

                // remove it from the registered maps
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                    cacheMaps.remove(filename);
                // True makes the loader receiver stamp a change and announce LOADED, so the merged
                // map counts as unsaved.
                return true;
            }
        }
        return false;
    }

    // Listen for completed save notifications
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for the name in savingFileName, so confirmations for a replaced
         * save are dropped. Each outcome clears the guard and starts a loader for any queued name,
         * so a queued load waits for the save to end. Only SAVED moves lastSaveTime, so after a
         * cancel or error isSaveDue keeps its value.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsario.pop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Records when the confirmed save was started, so a status change made
                        // while it was in flight still makes isSaveDue true.
                        lastSaveTime = saveStartTime;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.solsario.pop.extra.FILENAME", filename);
                        // Re-announces the confirmed save under this service's own action.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.solsario.pop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.solsario.pop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    // Listen for completed load notifications
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A merge LOADED goes through mergeAndDelete; a plain one through switchCache with merge,
         * so entries gathered while the file loaded are kept. Failures of merge loads leave
         * loadingFileName alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsario.pop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.solsario.pop.extra.MERGE_AND_DELETE", false)) {
                        // merge and delete
                        if (mergeAndDelete(filename)) {
                            // Stamps a change so the merged entries count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only while its file is still current. A load for a
                        // file the user has already left is not switched to, but it still clears
                        // the loading guard.
                        if (filename.equals(currentFileName)) {
                            // switch to the new one (merge the current one into it, if any)
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            // Marks the loaded state as changed, so the next save-if-changed
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.solsario.pop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.solsario.pop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                if (intent.getBooleanExtra("com.solsario.pop.extra.MERGE_AND_DELETE", false)) {
                    // Remembers the missing file so loadForMerge does not try it again; no error
                    // is broadcast for merge loads.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.solsario.pop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solsario.pop.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.solsario.pop.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Listen for updated notifications
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives results for downloads FileDownloaderReceiver forwarded because they were tagged
         * for another cache file. For a pending key the entry is removed and the counter lowered;
         * at zero the current cache is saved if changed and the foreground notification removed.
         * SAVED announces DOWNLOADED whether or not the key was pending; CANCELLED and ERROR
         * announce nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsario.pop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("com.solsario.pop.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.solsario.pop.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solsario.pop.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                            try {
                                // A cancelled PendingIntent throws CanceledException; catching it
                                // lets the bookkeeping below still run.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // Clamped at zero so a later download starts counting from zero.
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            // Passing true also removes the notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.solsario.pop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solsario.pop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * intentForThisCache holds when the broadcast's cache name equals currentFileName; a
         * broadcast with another tag is still applied to the current map if its key is ready
         * there. End events lower the counter only for this cache or a pending key.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.solsario.pop.extra.AUDIO_CACHE_FILENAME");
            boolean intentForThisCache = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFileName));
            if ("com.solsario.pop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                    if (intentForThisCache || currentCache.isFileReady(key)) {
                        String filePath = intent.getStringExtra("com.solsario.pop.extra.TO_PATH");
                        currentCache.setFileStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.solsario.pop.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.solsario.pop.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
            }
            if ("com.solsario.pop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (intentForThisCache || currentCache.isFileReady(key)) {
                        // got it for the current file
                        String filePath = intent.getStringExtra("com.solsario.pop.extra.TO_PATH");
                        currentCache.setFileFlag(key, true);
                        currentCache.setFileStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.solsario.pop.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solsario.pop.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                        }
                        // Read before the key leaves the pending set below, since the removal
                        // would make isPendingDownload false.
                        boolean decrement = (intentForThisCache || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        if (decrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // not for this cache: let the updater record the download in its own cache file
                    if (!intentForThisCache) {
                        // Also runs when the key was ready here and the current map was updated
                        // above, so the updater is still started for it.
                        String filePath = intent.getStringExtra("com.solsario.pop.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (key != null) && (key.length() > 0) && (filePath != null) && (filePath.length() > 0)) {
                            // Copies all the downloader's extras, autoplay and its PendingIntent
                            // included, then sets the cache name, KEY and PATH, the extra names
                            // AudioCacheUpdaterReceiver reads.
                            Intent serviceIntent = new Intent("com.solsario.pop.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.solsario.pop.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.solsario.pop.extra.KEY", key);
                            serviceIntent.putExtra("com.solsario.pop.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.solsario.pop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                    if (intentForThisCache || currentCache.isFileReady(key)) {
                        // Both default to 0 when the extras are missing.
                        long progress = intent.getLongExtra("com.solsario.pop.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.solsario.pop.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.solsario.pop.extra.TO_PATH");
                        // Shows only the last path segment: "/music/a/song.mp3" becomes
                        // "song.mp3", a backslash path falls back to its last backslash, and a
                        // path with no separator is shown whole.
                        String filename = "";
                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            if (slash >= 0)
                                filename = path.substring(slash + 1);
                            else
                                filename = path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.solsario.pop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                    if (intentForThisCache || currentCache.isFileReady(key)) {
                        // The status changes for any handled key; the counter moves only for this
                        // cache or a pending key.
                        currentCache.setFileStatus(key, CacheItem.Status.CANCELLED);
                        if (intentForThisCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            } else if ("com.solsario.pop.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solsario.pop.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                    if (intentForThisCache || currentCache.isFileReady(key)) {
                        currentCache.setFileStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.solsario.pop.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the key when present;
                        // otherwise the generic error with an empty FILE goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.solsario.pop.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.solsario.pop.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else
                            broadcastError();
                        if (intentForThisCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Actions of this service's outgoing local broadcasts.
     */
    public static final String BROADCAST_DOWNLOADED = "com.solsario.pop.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.solsario.pop.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.solsario.pop.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.solsario.pop.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.solsario.pop.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solsario.pop.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.solsario.pop.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.solsario.pop.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.solsario.pop.AudioCache.broadcast.ERROR";

    /**
     * Actions checked by onStartCommand; any other action returns START_NOT_STICKY with no work.
     */
    public static final String ACTION_START = "com.solsario.pop.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.solsario.pop.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.solsario.pop.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.solsario.pop.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.solsario.pop.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.solsario.pop.AudioCache.action.DELETE";

    /**
     * Holds the item key in STATUS_CHANGE and error broadcasts.
     */
    public static final String EXTRA_FILE = "com.solsario.pop.extra.FILE";

    /**
     * Holds the status as given by status.name().
     */
    public static final String EXTRA_STATUS = "com.solsario.pop.extra.STATUS";

    /**
     * Maps by cache file name; see registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty means no cache file has been chosen; setCurrentFile and the download tag check both
     * compare against it.
     */
    private String currentFileName = "";
    /**
     * A name to load once the running save ends; cleared when its load starts or completes.
     */
    private String queuedFileName = "";

    /**
     * Given to each map this service creates or adopts; reports a map-side deletion as DELETED or
     * as an error message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Each status change stamps lastChangeTime, the input to isSaveDue, then is re-broadcast as
     * STATUS_CHANGE with EXTRA_STATUS and EXTRA_FILE.
     */
    private CacheStatusListener.CacheStatusCallback statusListener = new CacheStatusListener.CacheStatusCallback() {
        @Override public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (cacheListener != null)
                cacheListener.onStatusChanged(key, status);
        }
    };

    private CacheStatusListener.CacheStatusCallback cacheListener;

    /**
     * deleteListener is declared above, so it is already set when this initializer passes it;
     * onCreate then attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the save in flight, "" when none.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Start time of the last confirmed save, compared with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied to lastSaveTime on confirmation.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Downloads holding the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * URIs with a download in flight; null rather than empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
}
