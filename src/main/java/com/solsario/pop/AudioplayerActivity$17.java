package com.solsario.pop;

/**
 * Creates an anonymous TrackInfoCallback class to handle track information callbacks.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(final AudioplayerActivity this$0,
                           final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Without track info, artist, album and genre are set to empty strings so nothing from an
        // earlier track remains. Title and description always come from the item.
        if (track != null) {
            this.this$0.trackArtist = track.artist;
            this.this$0.trackAlbum = track.album;
            this.this$0.trackGenre = track.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = val$item.description;
        AudioplayerActivity.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        AudioplayerActivity.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }

}
