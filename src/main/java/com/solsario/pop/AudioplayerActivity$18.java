package com.solsario.pop;

/**
 * Creates an anonymous Runnable class that shows the track info dialog with only the
 * item's own details.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity this$0,
                           AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this.this$0);
        AudioplayerActivity.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Only the item's own title and description are shown; artist, album, genre and comment
        // are emptied. Unlike the track-info callback, access$4700 runs before these fields are
        // set.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        AudioplayerActivity.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
