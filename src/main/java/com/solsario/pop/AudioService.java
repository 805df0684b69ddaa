/*
 * Holds one static playlist reference with no locking. Each callback simply overwrites it, so the
 * last load or expansion wins.
 */
package com.solsario.pop;

/**
 * The player's side of PlaylistManager: it is told of each playlist loaded or expanded and keeps
 * the one it was last given. It plays nothing.
 */
final class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
