/*
 * Robolectric tests of the Audioplayer_1603167759_6abc02e90f activity against a local HTTP server.
 * setUp starts the server and a Host and points java.io.tmpdir at a per-test folder, which
 * tearDown restores. Each test starts the activity, either from the resource arrays or from a
 * saved two-track playlist, and runs the services it started. It then taps or long-presses grid
 * cells and checks toasts, the kept status message, the cached file and the track info dialog.
 */
package com.solsario.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the test object is built, before setUp changes the property, so tearDown can
     * put it back.
     */
    private final String oldTmpDir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private String base;
    private Host host;
    private Audioplayer_1603167759_6abc02e90f activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system choose a free port, which is read back below to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is not real audio; tests that read tags register metadata or an exception
            // for the cached path through ShadowMediaMetadataRetriever.
            byte[] body = "ID3 not really audio".getBytes();
            // Only paths ending in .mp3 succeed, so one.mp3 downloads and missing.wav gets a 404
            // with no body, signalled by length -1.
            boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // This clears a static current playlist that an earlier test may have left.
        PlaylistManager.setCurrentPlaylist(null);
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // the cache's directory
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", oldTmpDir);
    }

    private void start() throws Exception {
        // setup() brings the activity to resumed, but the services it starts are only recorded
        // until runServices runs them; the grid is looked up after they have run.
        activity = Robolectric.buildActivity(Audioplayer_1603167759_6abc02e90f.class).setup().get();
        host.runServices();
        grid = activity.findViewById(R.id.playlist_grid);
    }

    /** Starts the player on a saved playlist of two tracks on the test's server. */
    private void startWithPlaylist() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("One", base + "one.mp3", "first", "music"));
        playlist.tracks.add(new AudioItem("Missing", base + "missing.wav", "second", "music"));
        // The playlist is written under the activity's playlist filename, so at start the grid
        // shows these two tracks instead of the resource arrays.
        new Playlist.PlaylistLoader(playlist).write(RuntimeEnvironment.getApplication(),
                Audioplayer_1603167759_6abc02e90f.PLAYLIST_FILENAME);
        start();
    }

    private String title(int position) {
        // Each grid child is assumed to be a TextView holding a track title.
        return ((TextView) grid.getChildAt(position)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls at most 500 times with 10 ms sleeps, about five seconds, idling the main
        // looper each round so that work posted from background threads is delivered; the assert
        // then fails if done never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String infoDialogText() {
        // The latest dialog is cast to AlertDialog, so any other dialog type fails with
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsTheArraysIntoTheGridAndSavesThem() throws Exception {
        start();
        String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
        // With no saved file, the grid shows one cell per entry of the titles array, and the
        // default screen gets 2 columns.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], title(i));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The first start also saves the expanded playlist, so the file exists.
        assertTrue(activity.getFileStreamPath(Audioplayer_1603167759_6abc02e90f.PLAYLIST_FILENAME).exists());
    }

    @Test
    @Config(qualifiers = "large")
    public void aGridWiderThanTheScreenGetsColumnsOfTheScreensColumnWidth() throws Exception {
        start();
        int screen = ScreenUtils.getScreenWidth(activity);
        // The grid is laid out at twice the screen width under the large qualifier, and the test
        // expects 4 spans, twice what one screen width holds.
        grid.measure(View.MeasureSpec.makeMeasureSpec(2 * screen, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 2 * screen, 400);
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).calculateSpanCount(2));
    }

    @Test
    public void aTapDownloadsTheTrackAndALongPressShowsItsTags() throws Exception {
        startWithPlaylist();
        assertEquals("One", title(0));
        grid.getChildAt(0).performClick();
        // The click only records a start of the cache service; here it is delivered, and the
        // download runs against the local server.
        host.runServices();
        assertEquals("One is in the cache", ShadowToast.getTextOfLatestToast());
        String path = host.cacheService.getFilePath(base + "one.mp3");
        assertTrue(new File(path).exists());

        // Metadata is keyed by the cached file's path, so the artist, album and genre only appear
        // if the long press reads from the cache.
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        grid.getChildAt(0).performLongClick();
        // The info is gathered off the main thread, so the test polls instead of idling once.
        await(() -> activity.showingTrackInfo);
        // The message lines are title, artist, album, genre and then the track's URL.
        assertEquals("One\nAnn\nDays\nFolk\n" + base + "one.mp3", infoDialogText());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is cleared only after the main looper runs the dismiss handling.
        assertEquals(false, activity.showingTrackInfo);
    }

    @Test
    public void aFailedDownloadReportsTheKeptMessage() throws Exception {
        startWithPlaylist();
        grid.getChildAt(1).performClick();
        host.runServices();
        // missing.wav gets the server's 404, which the kept message carries; the same text is
        // toasted.
        assertTrue(activity.downloadStatusMessage.contains("404"));
        assertEquals(activity.downloadStatusMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapWhileOfflineReportsThatThereIsNoNetwork() throws Exception {
        startWithPlaylist();
        // An unstubbed static mock returns defaults, false for booleans, so the click sees no
        // network; the assertions after the block show that the check happens during the click
        // itself.
        try (MockedStatic<ConnectivityUtils> offline = mockStatic(ConnectivityUtils.class)) {
            grid.getChildAt(0).performClick();
        }
        assertEquals(activity.getString(R.string.no_network), activity.downloadStatusMessage);
        assertEquals(activity.downloadStatusMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOnAnUncachedTrackShowsTitleAndPathOnly() throws Exception {
        startWithPlaylist();
        grid.getChildAt(0).performLongClick();
        await(() -> activity.showingTrackInfo);
        // With nothing cached, only the title and URL are shown.
        assertEquals("One\n" + base + "one.mp3", infoDialogText());
    }

    @Test
    public void anUnreadableCachedFileShowsUnableToGetTrackInfo() throws Exception {
        startWithPlaylist();
        grid.getChildAt(0).performClick();
        host.runServices();
        // The exception is tied to the cached path, so the retriever throws when the long press
        // reads tags.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(host.cacheService.getFilePath(base + "one.mp3")),
                new IllegalArgumentException("not audio"));
        grid.getChildAt(0).performLongClick();
        String unable = activity.getString(R.string.unable_to_get_track_info);
        await(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        // The loading indicator is hidden and the info flag stays false even when reading fails.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(false, activity.showingTrackInfo);
    }
}
