package com.solsario.pop;

/**
 * Creates an anonymous TrackInfoCallback class to handle track information callbacks.
 */
final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1603167759_6abc02e90f this$0;
    final AudioItem val$item;

    AudioplayerActivity_TrackInfoCallback(final Audioplayer_1603167759_6abc02e90f this$0,
                           final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track) {
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingState();
        this.this$0.infoTitle = this.val$item.title;
        // Without track info, artist, album and genre are set to empty strings so nothing from an
        // earlier track remains. Title and path always come from the item.
        if (track != null) {
            this.this$0.infoArtist = track.artist;
            this.this$0.infoAlbum = track.album;
            this.this$0.infoGenre = track.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        this.this$0.infoComment = "";
        this.this$0.infoPath = val$item.path;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareInfoDialog();
        this.this$0.showDialog(2);
    }

}
