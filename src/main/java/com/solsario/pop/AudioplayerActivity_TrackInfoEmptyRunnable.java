package com.solsario.pop;

/**
 * Creates an anonymous Runnable class that shows the track info dialog with only the
 * item's own details.
 */
final class AudioplayerActivity_TrackInfoEmptyRunnable implements Runnable {

    final Audioplayer_1603167759_6abc02e90f this$0;
    final AudioItem val$item;

    AudioplayerActivity_TrackInfoEmptyRunnable(Audioplayer_1603167759_6abc02e90f this$0,
                           AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingState();
        this.this$0.prepareInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        // Only the item's own title and path are shown; artist, album, genre and comment
        // are emptied. Unlike the track-info callback, prepareInfoDialog runs before these fields are
        // set.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
