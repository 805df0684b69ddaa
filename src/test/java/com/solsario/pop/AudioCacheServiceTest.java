/*
 * Drives AudioCacheService through its intents and direct calls, then checks the broadcasts, files
 * and cache entries that result. setUp points java.io.tmpdir at a temporary folder, resets static
 * state, runs AsyncTasks inline, fakes connectivity through the online field, starts a local HTTP
 * server and binds the service. Every broadcast of the service's actions is recorded in received.
 * Helpers send a start command and idle the main looper, then run each IntentService the app
 * started by building it from its queued intent. The handler serves mp3 bodies, a stallable
 * slow.mp3, an HTML page and 404s.
 */
package com.solsario.pop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * AudioCacheService as the app runs it: created and bound, the services it starts run as the host
 * would, FileDownloader fetching from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the intent extra keys that the tests put and read, as in X + "FROM_URI".
     */
    private static final String X = "com.solsario.pop.extra.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every mp3 response sends this array; it is volatile because server threads read it while a
     * test may replace it. Its 20000 bytes set the expected progress maximum.
     */
    private volatile byte[] body = new byte[20000];
    /**
     * Records the Accept header of the latest request, written on a server thread.
     */
    private volatile String accept;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * slowStarted opens once slow.mp3 has sent its first 100 bytes, and slowRelease lets it send
     * the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private MockedStatic<ConnectivityUtils> connectivity;
    /**
     * Read on every ConnectivityUtils.isAvailable call, so a test can go offline before or after a
     * download.
     */
    private boolean online = true;
    private String oldTmpDir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Counts up so that each start command gets a new startId.
     */
    private int startId;
    private final List<Intent> received = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        // The temporary files go under the rule's folder, which is removed after each test;
        // tearDown restores the old value.
        this.oldTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", this.tmp.getRoot().getPath());
        // Clearing these static singletons keeps receivers and registered maps from an earlier
        // test out of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // AsyncTask work then runs inline when it is executed, so idling the main looper is enough
        // to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A static mock is bound to its thread; tearDown must close it, or the next test's
        // mockStatic of the same class fails.
        this.connectivity = mockStatic(ConnectivityUtils.class);
        this.connectivity.when(ConnectivityUtils::isAvailable).thenAnswer(invocation -> this.online);
        // Port 0 lets the system choose a free port, which is read back into base.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::serve);
        // A thread pool lets other requests be served while the slow.mp3 handler blocks.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the LocalServiceBinder, and its getService gives the instance the tests
        // call directly.
        this.service = ((LocalServiceBinder<AudioCacheService>) this.controller.get().onBind(new Intent())).getService();
        LocalBroadcastManager.getInstance(this.app).registerReceiver(receiver(this.received::add),
                filter(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
                        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_LOADED,
                        AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DELETED,
                        AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR));
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a still-blocked slow.mp3 handler finish instead of
        // waiting out its ten seconds.
        this.slowRelease.countDown();
        this.server.stop(0);
        this.connectivity.close();
        System.setProperty("java.io.tmpdir", this.oldTmpDir);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        this.accept = exchange.getRequestHeaders().getFirst("Accept");
        byte[] bytes = this.body;
        if (path.endsWith(".mp3")) {
            this.hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches what is written, for slow.mp3 too, so the client sees
            // one full response.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 100 bytes, flushes them so the client can read them, then blocks until
                // slowRelease, giving a test a download that is still running when it cancels.
                if (path.equals("/slow.mp3")) {
                    out.write(bytes, 0, 100);
                    out.flush();
                    this.slowStarted.countDown();
                    try {
                        this.slowRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    }
                    out.write(bytes, 100, bytes.length - 100);
                } else {
                    out.write(bytes);
                }
            }
        } else {
            boolean page = path.equals("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "text/plain");
            // Both bodies are the four bytes of "page"; only /page gets status 200 with an HTML
            // type, and every other non-mp3 path gets a 404.
            exchange.sendResponseHeaders(page ? 200 : 404, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("page".getBytes());
            }
        }
    }

    private static BroadcastReceiver receiver(Consumer<Intent> consumer) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void start(Intent intent) {
        // Idling the main looper after the command delivers what the service posted there, local
        // broadcasts included.
        this.controller.withIntent(intent).startCommand(0, ++this.startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String uri, boolean overwrite) {
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", overwrite));
    }

    private static void idle(IntentService started) {
        // IntentService handles its intents on the looper in mServiceLooper, so that looper is
        // idled first, then the main looper for anything the work posted.
        shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started, which must be of the given class, as the host would. */
    private <S extends IntentService> S run(Class<S> serviceClass) {
        // Started intents are taken in the order the app sent them, so a test must name each
        // service in that order.
        Intent intent = shadowOf(this.app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Each call builds a fresh instance from the queued intent, so startId 1 is enough.
        S started = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        idle(started);
        return started;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.received)
            actions.add(intent.getAction());
        return actions;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : this.received)
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    private AudioCacheMap readMap(String filename) throws Exception {
        try (FileInputStream in = this.app.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    private void writeMap(String filename, String key) throws Exception {
        // Seeds a saved cache file with one flagged, DOWNLOADED entry that a loader can read back.
        AudioCacheMap cacheMap = new AudioCacheMap(8, null);
        cacheMap.setFileFlag(key, true);
        cacheMap.setFileStatus(key, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = this.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    // --- the jobs ---

    @Test
    public void downloadWritesTheFileAndReportsEachStep() throws Exception {
        List<int[]> progress = new ArrayList<>();
        NotificationManager notificationManager = this.app.getSystemService(NotificationManager.class);
        // Each progress broadcast samples the download notification, so the last pair shows where
        // progress ended.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(receiver(intent -> {
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            progress.add(new int[] {notification.extras.getInt(Notification.EXTRA_PROGRESS),
                    notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
        }), filter("com.solsario.pop.FileDownloader.broadcast.PROGRESS"));
        String uri = this.base + "song.mp3";
        // A nonzero byte makes the final comparison fail for a file that is only zeros of the
        // right length.
        this.body[5] = 7;

        download(uri, false);
        run(FileDownloader.class);

        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        // 20000 is the body length, so this pair means the full download.
        assertArrayEquals(new int[] {20000, 20000}, progress.get(progress.size() - 1));
        assertTrue(shadowOf(this.service).isForegroundStopped());
        assertEquals("audio/*", this.accept);
        String path = this.service.getFilePath(uri);
        assertTrue(path.startsWith(this.service.getCacheDirectory() + File.separator));
        assertTrue(path.startsWith(this.tmp.getRoot().getPath()));
        assertArrayEquals(this.body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(this.service.isCached(uri));
        assertTrue(this.service.isFileReady(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(uri).status);
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndLeavesTheForegroundStopped() {
        String uri = this.base + "song.mp3";
        download(uri, false);
        run(FileDownloader.class);
        // Clearing the list makes the checks below see only the second download's broadcasts.
        this.received.clear();

        download(uri, false);

        assertNull(shadowOf(this.app).getNextStartedService());
        assertTrue(actions().contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        // A single hit means the second request never reached the server.
        assertEquals(1, this.hits.get());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void downloadWhenOfflineDoesNothing() {
        this.online = false;

        download(this.base + "song.mp3", false);

        // No service started, no broadcast and no foreground notification: the offline download
        // ends before any of them.
        assertNull(shadowOf(this.app).getNextStartedService());
        assertEquals(0, this.received.size());
        assertNull(shadowOf(this.service).getLastForegroundNotification());
    }

    @Test
    public void errorsForA404AndAnUnacceptableTypeCarryTheKeyAndTheMessage() {
        String missing = this.base + "missing";
        String page = this.base + "page";
        // Each download runs before the next is sent, so the two errors arrive in this order.
        download(missing, false);
        run(FileDownloader.class);
        download(page, false);
        run(FileDownloader.class);

        List<Intent> errors = new ArrayList<>();
        for (Intent intent : this.received)
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction()))
                errors.add(intent);
        assertEquals(2, errors.size());
        assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        for (String uri : asList(missing, page)) {
            assertEquals(CacheItem.Status.ERROR, this.service.getItem(uri).status);
            assertFalse(new File(this.service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningAndAQueuedDownloadLeavingNoFile() throws Exception {
        String uri = this.base + "slow.mp3";
        String queued = this.base + "song.mp3";
        download(uri, false);
        // The first command starts fetching slow.mp3, which stalls after 100 bytes; the second
        // command, for song.mp3, waits behind it on the same instance.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(this.app).getNextStartedService()).create().startCommand(0, 1);
        download(queued, false);
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 2);
        assertTrue(this.slowStarted.await(10, TimeUnit.SECONDS));

        // The queued one first: once the running one is cancelled, the queue moves on.
        this.service.cancelDownload(queued);
        this.service.cancelDownload(uri);
        // Each cancel started another FileDownloader intent, and both go to the same instance;
        // then the stalled body is released so the running download can finish and see its cancel.
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 3);
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 4);
        this.slowRelease.countDown();
        idle(downloader.get());

        for (String key : asList(uri, queued)) {
            assertEquals(CacheItem.Status.CANCELLED, this.service.getItem(key).status);
            assertFalse(new File(this.service.getFilePath(key)).exists());
            assertFalse(new File(this.service.getTempPath(key)).exists());
        }
        // A single hit shows that the queued song.mp3 was never fetched.
        assertEquals(1, this.hits.get());
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // Once its cancel has had its turn, a later download of the same URI goes ahead.
        download(queued, false);
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 5);
        idle(downloader.get());
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(queued).status);
    }

    @Test
    public void deleteRemovesTheFileEvenWhenOffline() {
        String uri = this.base + "song.mp3";
        download(uri, false);
        run(FileDownloader.class);
        String path = this.service.getFilePath(uri);
        // Going offline only after the download shows that delete does not depend on connectivity.
        this.online = false;

        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(X + "FROM_URI", uri));

        assertFalse(new File(path).exists());
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(this.service.isCached(uri));
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedSkipsAnUnchangedMap() throws Exception {
        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(X + "FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true);
        // Setting a status changes the map, so the first only-if-changed save has something to
        // write.
        this.service.setFileStatus("k", CacheItem.Status.QUEUED);

        start(onlyIfChanged);
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals(CacheItem.Status.QUEUED, readMap("a").getStatus("k"));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_SAVED));

        // Nothing has changed since that save, so no saver is started.
        start(onlyIfChanged);
        assertNull(shadowOf(this.app).getNextStartedService());

        // A change made while a save is in flight, after the saver has written, is saved next.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(X + "FILENAME", "a"));
        saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(this.app).getNextStartedService()).create().startCommand(0, 1).get();
        // Only the saver's own looper is idled here, so it writes while its results wait on the
        // main looper.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Sleeping two milliseconds puts the change below at a later clock time than the saver's
        // write.
        Thread.sleep(2);
        this.service.setFileStatus("k", CacheItem.Status.DOWNLOADING);
        // The saver's posted results are handled only after the change, so the change counts as
        // unsaved and the next only-if-changed start runs a saver.
        shadowOf(Looper.getMainLooper()).idle();
        start(onlyIfChanged);
        run(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.DOWNLOADING, readMap("a").getStatus("k"));
    }

    @Test
    public void setCurrentFileSavesTheOutgoingFileAndLoadsASavedOne() throws Exception {
        String uri = this.base + "song.mp3";
        this.service.setCurrentFile("a");
        // Choosing a file with no saved map still runs a loader, and the test must take it before
        // the downloader.
        run(AudioCacheLoader.class);
        download(uri, false);
        run(FileDownloader.class);
        // A saver is started after the download, and run takes it before the switch below.
        run(AudioCacheSaver.class);

        // Switching files starts a saver for the outgoing file and then a loader for the new one,
        // in that order.
        this.service.setCurrentFile("b");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(this.service.isCached(uri));
        assertTrue(readMap("a").isFileReady(uri));

        // Dropping the registered map for a makes the switch back read a from its file.
        AudioCacheService.registerMap("a", null);
        this.service.setCurrentFile("a");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertTrue(this.service.isFileReady(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void entriesGatheredBeforeAFileIsChosenAreMergedIntoIt() throws Exception {
        writeMap("a", "saved");
        String uri = this.base + "song.mp3";
        download(uri, false);
        run(FileDownloader.class);

        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(X + "FILENAME", "a"));
        run(AudioCacheLoader.class);
        // The entry downloaded while no file was current remains after a's saved entry is loaded.
        this.service.setCurrentFile("a");

        assertTrue(this.service.isCached("saved"));
        assertTrue(this.service.isFileReady(uri));
    }

    @Test
    public void loadForMergeMergesDeletesAndFlagsTheFile() throws Exception {
        writeMap("old", "saved");
        this.service.setCurrentFile("a");
        run(AudioCacheLoader.class);
        this.service.setFileStatus("k", CacheItem.Status.QUEUED);

        // Merging loads old into the current map through a loader, keeps k, and deletes old's
        // file.
        this.service.loadForMerge("old");
        run(AudioCacheLoader.class);

        assertTrue(this.service.isCached("saved"));
        assertEquals(CacheItem.Status.QUEUED, this.service.getItem("k").status);
        assertFalse(this.app.getFileStreamPath("old").exists());
        // With the file gone, a second merge starts no service.
        this.service.loadForMerge("old");
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        String uri = this.base + "song.mp3";
        this.service.setCurrentFile("a");
        run(AudioCacheLoader.class);
        download(uri, false);
        // Switching before the downloader runs leaves the download belonging to a while b is
        // current.
        this.service.setCurrentFile("b");

        // The order matters: the downloader first, then the switch's saver and loader, then the
        // updater, which records the result in a's saved file rather than in b's map.
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        AudioCacheUpdater updater = run(AudioCacheUpdater.class);

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertFalse(this.service.isCached(uri));
        AudioCacheMap saved = readMap("a");
        assertTrue(saved.isFileReady(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    // --- the rules they rest on ---

    @Test
    public void overwriteDecidesWhetherAFileOnDiskIsFetchedAgain() throws Exception {
        String uri = this.base + "song.mp3";
        download(uri, false);
        run(FileDownloader.class);
        String path = this.service.getFilePath(uri);
        byte[] first = this.body.clone();
        // The new body can appear in the file only if the server is asked again.
        this.body = new byte[] {1, 2, 3};

        this.service.setFileFlag(uri, false);
        download(uri, false);
        run(FileDownloader.class);
        // Without overwrite, a file already on disk is kept: there is no new hit, and the first
        // bytes remain.
        assertEquals(1, this.hits.get());
        assertTrue(this.service.isCached(uri));
        assertArrayEquals(first, Files.readAllBytes(new File(path).toPath()));

        // With overwrite, the file is fetched again and replaced by the three new bytes.
        download(uri, true);
        run(FileDownloader.class);
        assertEquals(2, this.hits.get());
        assertArrayEquals(this.body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aCachedEntryWhoseFileIsGoneIsNotReadyAndIsDownloadedAgain() {
        String uri = this.base + "song.mp3";
        download(uri, false);
        run(FileDownloader.class);
        // The entry stays in place while its file is removed from disk.
        assertTrue(new File(this.service.getFilePath(uri)).delete());

        assertTrue(this.service.isCached(uri));
        assertFalse(this.service.isFileReady(uri));
        download(uri, false);
        run(FileDownloader.class);
        assertEquals(2, this.hits.get());
        assertTrue(this.service.isFileReady(uri));
    }

    @Test
    public void downloadedResultCarriesTheAutoplayIntent() {
        // A broadcast PendingIntent lets the test see the autoplay intent fire as test.PLAY.
        PendingIntent play = PendingIntent.getBroadcast(this.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(X + "FROM_URI", this.base + "song.mp3")
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        run(FileDownloader.class);

        // The first broadcast the app sent is the autoplay one.
        assertEquals("test.PLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCorruptCacheFileIsReportedAsAnError() throws Exception {
        try (OutputStream out = this.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // A lone brace cannot be read as a cache file.
            out.write("{".getBytes());
        }

        this.service.setCurrentFile("bad");
        run(AudioCacheLoader.class);

        // The error is the only broadcast, so nothing is reported as loaded.
        assertEquals(asList(AudioCacheService.BROADCAST_ERROR), actions());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheEldestEntryAndItsFile() throws Exception {
        File file = this.tmp.newFile();
        List<String> deleted = new ArrayList<>();
        // With capacity 1, adding a second key evicts the first; the listener records the key, the
        // path and the success flag.
        AudioCacheMap cacheMap = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        cacheMap.setFilePath("one", file.getPath());

        cacheMap.setFilePath("two", "");

        // Eviction deletes the eldest entry's file and reports success as true.
        assertEquals(asList("one " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertNull(cacheMap.getStatus("one"));
        // After eviction the key has no status, and getItem returns an item with an empty path
        // rather than the old one.
        assertEquals("", cacheMap.getItem("one").path);
    }
}
