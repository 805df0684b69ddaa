package com.solsario.pop;

/**
 * Same result as a successful load that returns no info, except that prepareInfoDialog runs before the
 * fields are filled.
 */
final class TrackInfoEmptyRunnable implements Runnable {
	final Audioplayer_1603167759_6abc02e90f activity ;
    final AudioItem item ;
    
    TrackInfoEmptyRunnable( Audioplayer_1603167759_6abc02e90f activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideLoadingState();
        this.activity.prepareInfoDialog();
        this.activity.infoTitle = this.item.title;
    	// Empty strings rather than null.
    	this.activity.infoArtist = "";
    	this.activity.infoAlbum = "";
    	this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
    
}
