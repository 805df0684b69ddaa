/*
 * Used when the track's cached file is not ready or the cache service is not bound, so the dialog
 * shows just the title and URL held in the item.
 */
package com.solsario.pop;

/**
 * A Runnable that shows the track info dialog with only the
 * item's own details.
 */
final class AudioplayerActivity_TrackInfoEmptyRunnable implements Runnable {

    final Audioplayer_1603167759_6abc02e90f player;
    final AudioItem item;

    AudioplayerActivity_TrackInfoEmptyRunnable(Audioplayer_1603167759_6abc02e90f player,
                           AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.hideLoadingState();
        // The order relative to the field writes does not matter, because the dialog is only built
        // when showDialog(2) runs after applyTrackInfo.
        this.player.prepareInfoDialog();
        this.player.infoTitle = this.item.title;
        // Only the item's own title and path are shown; artist, album, genre and comment
        // are emptied. Unlike the track-info callback, prepareInfoDialog runs before these fields are
        // set.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.path;
        this.player.applyTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }

}
