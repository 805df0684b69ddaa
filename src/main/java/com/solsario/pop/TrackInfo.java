/*
 * Reads three metadata tags from a file path into an immutable holder. Each call uses a fresh
 * MediaMetadataRetriever, which is released even when reading throws.
 */
package com.solsario.pop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre tags of a cached audio file, read with MediaMetadataRetriever.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * A tag the file lacks reads as an empty string. A file the retriever cannot read throws
     * IllegalArgumentException or RuntimeException.
     */
    static TrackInfo read(final String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                 tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                 tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        finally {
            // Release runs in finally, so a setDataSource failure still frees the retriever's
            // native resources.
            retriever.release();
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        // extractMetadata returns null for an absent key; mapping null to an empty string means
        // the three fields are never null.
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
