/*
 * Runs on the UI thread after a track's info has been read, and swaps the loading dialog for the
 * info dialog. It writes the player's info fields, and applyTrackInfo then joins them into the
 * text that dialog 2 is built from.
 */
package com.solsario.pop;

/**
 * A TrackInfoCallback that handles track information callbacks.
 */
final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1603167759_6abc02e90f player;
    final AudioItem item;

    AudioplayerActivity_TrackInfoCallback(final Audioplayer_1603167759_6abc02e90f player,
                           final AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track) {
        this.player.removeDialog(3);
        this.player.hideLoadingState();
        this.player.infoTitle = this.item.title;
        // Without track info, artist, album and genre are set to empty strings so nothing from an
        // earlier track remains. Title and path always come from the item.
        if (track != null) {
            this.player.infoArtist = track.artist;
            this.player.infoAlbum = track.album;
            this.player.infoGenre = track.genre;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        this.player.infoComment = "";
        this.player.infoPath = item.path;
        // This must come after the field writes, because it builds the dialog text from them.
        this.player.applyTrackInfo();
        this.player.showingTrackInfo = true;
        // Discards the cached dialog 2 so that showDialog below builds a new one with the fresh
        // text.
        this.player.prepareInfoDialog();
        this.player.showDialog(2);
    }

}
