/*
 * Holds one playlist's settings and its ordered tracks, plus two helpers that produce playlists.
 * PlaylistLoader's open checks that the file exists and records its name and modified time. Its
 * read then parses the whole file into a new Playlist, and write serializes the playlist the
 * loader was built with. The loader's state field is shared with other threads, and cancel checks
 * between tracks turn a cancel into an InterruptedIOException. PlaylistExpander copies its
 * settings and zips four parallel arrays into tracks, with volatile flags that another thread can
 * poll or set.
 */
package com.solsario.pop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the volumes of its tracks and cues, the silence before and after a
 * cue (in milliseconds), and its tracks in order. PlaylistLoader reads and writes it as a JSON file
 * in the app's private files; PlaylistExpander builds one from resource arrays.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * The four settings stay zero until read or the expander sets them; write stores them
     * unchanged, and read restores the volumes through a float cast.
     */
    float trackVolume;
    int spaceBeforeCue;
    float cueVolume;
    int spaceAfterCue;
    /**
     * The reference is final but the list is mutable: read and build append to it, and write
     * stores the tracks in this order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The state
     * is READING from open until read ends and WRITING while write runs; PlaylistManager sets it
     * to CANCELLED to stop that work, which then ends with an IOException.
     */
    static final class PlaylistLoader {

        public enum State { IDLE, READING, WRITING, FAILED, CANCELLED }

        /**
         * Volatile because the cancel is set from another thread, and the loops in read and write
         * must see it at their next check.
         */
        volatile State state = State.IDLE;
        /** The last-modified time of the file that open found, in milliseconds since the epoch. */
        long timestamp;
        private final Playlist playlist;
        /**
         * Only a successful open sets this, and read depends on it, so open must succeed before
         * read; write takes its own filename instead.
         */
        private String filename;

        /**
         * With no playlist the loader can only open and read; write dereferences the playlist and
         * needs the other constructor.
         */
        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        void open(final Context context, final String filename) throws IOException {
            // Reading is marked before the check, so a caller polling isReading sees the job at
            // once; a missing file, or a directory with that name, moves the state to FAILED.
            this.state = State.READING;
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                this.state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            this.filename = filename;
            this.timestamp = file.lastModified();
        }

        Playlist read(final Context context) throws IOException {
            final StringBuilder text = new StringBuilder();
            // The whole file is gathered in memory in 4096-char chunks, because JSONObject parses
            // only complete text.
            try (Reader reader = new InputStreamReader(context.openFileInput(this.filename),
                                                       StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, count);
                }
                // A missing key or a wrong type makes a getter throw JSONException, which ends in
                // the first catch; a file lacking cueVolume, for example, yields no playlist.
                final JSONObject json = new JSONObject(text.toString());
                final Playlist playlist = new Playlist(json.getString("id"), json.getString("name"));
                playlist.trackVolume = (float) json.getDouble("trackVolume");
                playlist.spaceBeforeCue = json.getInt("spaceBeforeCue");
                playlist.cueVolume = (float) json.getDouble("cueVolume");
                playlist.spaceAfterCue = json.getInt("spaceAfterCue");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel is noticed before the next track; its InterruptedIOException lands
                    // in the IOException catch, and the partly filled playlist is dropped.
                    endIfCancelled();
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.getString("title"),
                                                      track.getString("path"),
                                                      track.getString("description"),
                                                      track.getString("type")));
                }
                this.state = State.IDLE;
                return playlist;
            }
            catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Unreadable playlist file " + this.filename, e);
            }
            catch (IOException e) {
                // InterruptedIOException extends IOException, so cancels arrive here too;
                // CANCELLED is kept so callers can tell a cancel from a failure, and the exception
                // is rethrown either way.
                failUnlessCancelled();
                throw e;
            }
        }

        void write(final Context context, final String filename) throws IOException {
            // The whole JSON is built in memory before the file is touched.
            this.state = State.WRITING;
            try {
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : this.playlist.tracks) {
                    endIfCancelled();
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // put widens each float to double; org.json's put throws JSONException for a NaN
                // or infinite number, and the catch turns that into an IOException with state
                // FAILED.
                final JSONObject json = new JSONObject()
                        .put("id", this.playlist.id)
                        .put("name", this.playlist.name)
                        .put("trackVolume", this.playlist.trackVolume)
                        .put("spaceBeforeCue", this.playlist.spaceBeforeCue)
                        .put("cueVolume", this.playlist.cueVolume)
                        .put("spaceAfterCue", this.playlist.spaceAfterCue)
                        .put("tracks", tracks);
                // The file is opened only after the last cancel check, so a cancelled save leaves
                // the old file as it was.
                endIfCancelled();
                // MODE_PRIVATE replaces any existing file, and the bytes are UTF-8, the same
                // charset read uses.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.state = State.IDLE;
            }
            catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Cannot write playlist " + this.playlist.id, e);
            }
            catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
        }

        /**
         * It throws an IOException subtype, so cancels go through the same catch as I/O errors and
         * the state stays CANCELLED.
         */
        private void endIfCancelled() throws InterruptedIOException {
            if (this.state == State.CANCELLED) {
                throw new InterruptedIOException("Cancelled");
            }
        }

        private void failUnlessCancelled() {
            if (this.state != State.CANCELLED) {
                this.state = State.FAILED;
            }
        }

        boolean isFailed() {
            return this.state == State.FAILED;
        }

        boolean isReading() {
            return this.state == State.READING;
        }

        boolean isWriting() {
            return this.state == State.WRITING;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * Builds a new playlist with the given id, name and settings from arrays of track files,
     * titles, descriptions and types, one track per file. A cancel stops the build, which then
     * returns null.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String name;
        /**
         * The caller assigns these settings before build, and build copies them into the new
         * playlist.
         */
        float trackVolume;
        int spaceBeforeCue;
        float cueVolume;
        int spaceAfterCue;
        /**
         * titles, descriptions and trackTypes must each be at least as long as files; otherwise
         * build throws ArrayIndexOutOfBoundsException.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile so another thread can poll progress and set cancelled while build runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the array references, not copies, and returns this for chaining; build must come
         * after it, because build reads files.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                                   final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            this.started = true;
            return this;
        }

        Playlist build() {
            this.started = false;
            this.running = true;
            final Playlist playlist = new Playlist(this.id, this.name);
            playlist.trackVolume = this.trackVolume;
            playlist.spaceBeforeCue = this.spaceBeforeCue;
            playlist.cueVolume = this.cueVolume;
            playlist.spaceAfterCue = this.spaceAfterCue;
            // With three files, a cancel set after the second track is added stops the loop before
            // the third, and the null return drops the two-track playlist.
            for (int i = 0; i < this.files.length && !this.cancelled; i++) {
                playlist.tracks.add(new AudioItem(this.titles[i], this.files[i],
                                                  this.descriptions[i], this.trackTypes[i]));
            }
            this.running = false;
            // cancelled is never reset, so after one cancel every later build on this expander
            // returns null.
            return this.cancelled ? null : playlist;
        }

        /** True once addTracks has given it tracks, until build begins. */
        boolean isStarted() {
            return this.started;
        }

        boolean isRunning() {
            return this.running;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }
    }
}
