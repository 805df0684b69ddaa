/*
 * Robolectric tests of PlaylistManager, an IntentService driven by LOAD, SAVE, EXPAND and CANCEL
 * action intents that reports through local broadcasts and keeps a status in shared preferences.
 * Each test starts intents on one service instance through run, which then idles the service's
 * worker looper so the jobs run in queue order. The broadcasts are read back through broadcasts()
 * as short strings such as "PLAYLIST_NOT_LOADED STALE". The static current playlist and
 * AudioService.playlist outlive a test, so setUp and tearDown clear both.
 */
package com.solsario.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the tests read or set is this prefix plus a name such as FILENAME, STATUS or
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.solsario.pop.PlaylistManager.extra.";
    private static final long HOUR = 3_600_000L;
    /**
     * A valid file with one track and non-default volume and spacing values, so that a load can be
     * checked field by field.
     */
    private static final String FILE_JSON = "{\"id\":\"p1\",\"name\":\"Mix\",\"trackVolume\":0.5,"
            + "\"spaceBeforeCue\":200,\"cueVolume\":0.25,\"spaceAfterCue\":300,\"tracks\":["
            + "{\"title\":\"One\",\"path\":\"http://localhost:8000/1.mp3\",\"description\":\"First\","
            + "\"type\":\"music\"}]}";

    private Application app;
    /**
     * The receiver fills this on the main thread, and broadcasts() drains it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        final IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions reach the receiver, so the list never holds anything
        // else.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered and the statics are cleared so that nothing carries into
        // the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private static Intent action(final String name) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name);
    }

    /** Starts one PlaylistManager with the intents, as the host would, and runs its worker. */
    private void run(final Intent... intents) {
        run(PlaylistManager.class, intents);
    }

    private void run(final Class<? extends IntentService> manager, final Intent... intents) {
        // The service is created once with the first intent, and every intent is then started on
        // that same instance with start ids 1, 2, 3 and so on. All of them are queued before the
        // worker runs, so a CANCEL started last is seen while the earlier jobs still wait.
        final ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // IntentService handles intents on its own looper, read from the private field
        // mServiceLooper; idling it runs every queued job, and idling the main looper afterwards
        // delivers the local broadcasts those jobs sent.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The received broadcasts, each as its action's last word and, if it has one, its status. */
    private List<String> broadcasts() {
        final List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // Only the text after the last dot of the action is kept, so a PLAYLIST_NOT_LOADED
            // broadcast with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status == null ? "" : " " + status));
        }
        // Clearing the list makes each call return only the broadcasts received since the previous
        // call.
        received.clear();
        return result;
    }

    private File writeFile(final String name, final String text, final long age) throws IOException {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
        final File file = app.getFileStreamPath(name);
        // The file is back-dated by age milliseconds, so an age of 0 means it was just written.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * maxAge is in milliseconds; a file older than it is reported as STALE instead of being
     * loaded.
     */
    private Intent loadWithMaxAge(final String name, final long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", name)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The intent points the expansion at the four resource arrays; filename and save control the
     * optional save that follows.
     */
    private Intent expand(final String filename, final boolean save) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * These are non-default settings that expansion must carry into its new playlist and that
     * saving must write out and load back.
     */
    private static Playlist playlistWithSettings() {
        final Playlist playlist = new Playlist("p2", "Evening");
        playlist.trackVolume = 0.75f;
        playlist.spaceBeforeCue = 150;
        playlist.cueVolume = 0.5f;
        playlist.spaceAfterCue = 250;
        return playlist;
    }

    private static void assertSettings(final Playlist expected, final Playlist actual) {
        // A delta of zero means the floats must come back exactly.
        assertEquals(expected.trackVolume, actual.trackVolume, 0f);
        assertEquals(expected.spaceBeforeCue, actual.spaceBeforeCue);
        assertEquals(expected.cueVolume, actual.cueVolume, 0f);
        assertEquals(expected.spaceAfterCue, actual.spaceAfterCue);
    }

    private static void assertTrack(final AudioItem track, final String title, final String path,
                                    final String description, final String type) {
        assertEquals(title, track.title);
        assertEquals(path, track.path);
        assertEquals(description, track.description);
        assertEquals(type, track.type);
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrentAndTellsAudioService() throws IOException {
        writeFile("list.json", FILE_JSON, 48 * HOUR);

        // The file is 48 hours old and still loads, so this intent is not held to the 24-hour
        // limit that a LOAD without a max age gets.
        run(PlaylistManager.createLoadIntent(app, "list.json"));

        // The intent is taken before broadcasts() clears the list.
        final Intent broadcast = received.get(0);
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals("list.json", broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        final Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", playlist.name);
        assertEquals(0.5f, playlist.trackVolume, 0f);
        assertEquals(200, playlist.spaceBeforeCue);
        assertEquals(0.25f, playlist.cueVolume, 0f);
        assertEquals(300, playlist.spaceAfterCue);
        assertEquals(1, playlist.tracks.size());
        assertTrack(playlist.tracks.get(0), "One", "http://localhost:8000/1.mp3", "First", "music");
        // AudioService holds the same object that the manager made current.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadWithMaxAgeReadsOnlyAFileYoungerThanIt() throws IOException {
        final File file = writeFile("list.json", FILE_JSON, 2 * HOUR);

        // A 2-hour-old file checked against a 1-hour limit is not loaded: the status is STALE and
        // neither static playlist is set.
        run(loadWithMaxAge("list.json", HOUR));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);

        // The same file checked against a 3-hour limit loads.
        run(loadWithMaxAge("list.json", 3 * HOUR));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals("p1", PlaylistManager.getCurrentPlaylist().id);

        // A file stamped in the future is stale; without the extra the limit is 24 hours.
        file.setLastModified(System.currentTimeMillis() + HOUR);
        run(loadWithMaxAge("list.json", 3 * HOUR));
        file.setLastModified(System.currentTimeMillis() - 25 * HOUR);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        // One STALE report comes from the future timestamp and one from the 25-hour age checked
        // against the default.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE"), broadcasts());
    }

    @Test
    public void loadReportsAMissingFileAnUnreadableOneAndAnEmptyName() throws IOException {
        // The JSON is truncated, so the file is found but cannot be read.
        writeFile("garbled.json", "{\"id\":\"p1\",", 0);

        // A missing file is reported as NOT_FOUND, while the unreadable one below is reported as
        // ERROR_LOADING; both use PLAYLIST_NOT_LOADED.
        run(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(app));

        run(PlaylistManager.createLoadIntent(app, "garbled.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());

        // An empty name is reported through the ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // and afterwards no playlist is current in either place.
        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void saveWritesTheCurrentPlaylistSoThatItLoadsBack() {
        final Playlist saved = playlistWithSettings();
        saved.tracks.add(new AudioItem("Dusk", "http://localhost:8000/dusk.mp3", "Low sun", "music"));
        saved.tracks.add(new AudioItem("Owl", "http://localhost:8000/owl.mp3", "Calls", "ambient"));
        // SAVE writes the current playlist, so the playlist is made current before the service
        // runs.
        PlaylistManager.setCurrentPlaylist(saved);

        run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        // Clearing the current playlist makes the following load rebuild it from the file alone.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "saved.json"));
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("p2", loaded.id);
        assertEquals("Evening", loaded.name);
        assertSettings(saved, loaded);
        assertEquals(2, loaded.tracks.size());
        assertTrack(loaded.tracks.get(0), "Dusk", "http://localhost:8000/dusk.mp3", "Low sun", "music");
        assertTrack(loaded.tracks.get(1), "Owl", "http://localhost:8000/owl.mp3", "Calls", "ambient");
    }

    @Test
    public void saveFailsWithoutACurrentPlaylistOrAName() {
        // With no current playlist yet, the save fails.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());

        PlaylistManager.setCurrentPlaylist(playlistWithSettings());
        // An empty filename and a missing one each fail with their own ERROR broadcast, and no
        // file is created.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", ""), action("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(app));
        assertFalse(app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void expandMakesANewCurrentPlaylistFromTheResourceArrays() {
        final Playlist original = playlistWithSettings();
        PlaylistManager.setCurrentPlaylist(original);

        // Expansion builds a new playlist from the arrays that keeps the current playlist's id,
        // name and settings.
        run(expand(null, false));

        final Intent broadcast = received.get(0);
        assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
        assertEquals("p2", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.getStatus(app));
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", expanded.name);
        assertSettings(original, expanded);
        // The arrays have three entries; only the first and last are checked here.
        assertEquals(3, expanded.tracks.size());
        assertTrack(expanded.tracks.get(0), "Morning", "http://localhost:8000/morning.mp3",
                "A bright start", "music");
        assertTrack(expanded.tracks.get(2), "Night", "http://localhost:8000/night.mp3",
                "A quiet end", "music");
        // AudioService is given the expanded playlist; the original is left as it was.
        assertSame(expanded, AudioService.playlist);
        assertTrue(original.tracks.isEmpty());
    }

    @Test
    public void saveAfterExpandingNeedsItsFlagAndAFilename() {
        PlaylistManager.setCurrentPlaylist(playlistWithSettings());
        // With the flag and a filename, the expansion is followed by a save: two broadcasts, final
        // status SAVED, and a file that loads back with all three tracks.
        run(expand("expanded.json", true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
        received.clear();

        // Without the flag, or with an empty filename, nothing is saved; a null one fails the save.
        run(expand("other.json", false), expand("", true), expand(null, true));
        // The three jobs share one service, so their broadcasts arrive in queue order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED",
                "ERROR ERROR_SAVING"), broadcasts());
        assertFalse(app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void theOtherVersionsGiveAudioServiceTheExpandedPlaylistAndEndACancelledExpandOnce()
            throws Exception {
        // Each listed class is loaded by name, must be an IntentService, and is driven through its
        // own action prefix.
        for (String version : new String[] {"1603165517_557d73f8a6", "1603166538_ca167d816a",
                "1603167032_abc6a3e689", "1603167386_aaad5d726d", "1603168156_9383ee874b",
                "1603168824_8a3deccb6a"}) {
            final Class<? extends IntentService> manager = Class.forName(
                    "com.solsario.pop.Audioplayer_" + version + "_PlaylistManager").asSubclass(IntentService.class);
            final String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
            // Every static Playlist field of the class is set, whatever its name, so that EXPAND
            // has a current playlist to work on.
            for (Field field : manager.getDeclaredFields()) {
                if (field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, playlistWithSettings());
                }
            }
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The same receiver gains one filter per class; tearDown's unregister removes all of
            // them.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            // These are the same extras as for PlaylistManager; only the action's prefix changes.
            final Intent expand = expand(null, false).setAction(prefix + "action.EXPAND");

            // On its own, the expansion completes and gives AudioService the three array tracks.
            run(manager, expand);
            assertEquals(version, 3, AudioService.playlist.tracks.size());
            run(manager, expand, new Intent(prefix + "action.CANCEL"));
            // The list was not cleared between the two runs, so the first run's PLAYLIST_EXPANDED
            // comes first, and the cancelled expansion must report its error exactly once.
            assertEquals(version, List.of("PLAYLIST_EXPANDED", "ERROR CANCELLED_EXPANDING"), broadcasts());
        }
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        // Without a current playlist the expansion fails, so nothing is saved even though the flag
        // and a filename are given.
        run(expand("expanded.json", true));

        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.getStatus(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelEndsTheLoadAndExpandWaitingBehindIt() throws IOException {
        writeFile("list.json", FILE_JSON, 0);
        final Playlist current = playlistWithSettings();
        PlaylistManager.setCurrentPlaylist(current);

        // All three intents are started before the worker runs, so CANCEL ends both waiting jobs;
        // each job sends its own error, and the status left is the last one, CANCELLED_EXPANDING.
        run(PlaylistManager.createLoadIntent(app, "list.json"), expand(null, false), action("CANCEL"));

        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(app));
        // The current playlist is neither replaced by the file's playlist nor filled from the
        // arrays.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
        assertTrue(current.tracks.isEmpty());
    }

    @Test
    public void cancelDuringARunningReadEndsItAsCancelled() throws IOException {
        writeFile("list.json", FILE_JSON, 0);
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open() leaves the loader reading without yet parsing the file.
        loader.open(app, "list.json");
        assertTrue(loader.isReading());

        // What PlaylistManager's CANCEL does to the loader of a load under way.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        try {
            // read() sees the CANCELLED state and throws IOException, after which isCancelled() is
            // true.
            loader.read(app);
            throw new AssertionError("read ended normally");
        } catch (IOException expected) {
            assertTrue(loader.isCancelled());
        }
    }

    @Test
    public void statusReadersReadTheKeptStatus() {
        // Before any job has written a status, the reader reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
        final String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the status
        // at the same index; for example, EXPANDING is true for all three and FRESH for none.
        final boolean[][] expected = {
                {false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // As a job left it, also when the process ended during the job.
            app.getSharedPreferences("com.solsario.pop.Audioplayer_1603167759_6abc02e90f.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            // The status is written straight into the preferences under the key STATUS, without
            // running a job, and getStatus reads it back by name.
            assertEquals(statuses[i], PlaylistManager.getStatus(app).name());
            assertEquals(statuses[i], expected[i][0], PlaylistManager.isExpanding(app));
            assertEquals(statuses[i], expected[i][1], PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(statuses[i], expected[i][2], PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
