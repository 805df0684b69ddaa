package com.solsario.pop;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final AudioItem item ;
	final Audioplayer_1603167759_6abc02e90f activity ;
    
    TrackInfoLoadListener( Audioplayer_1603167759_6abc02e90f activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        // Fields are filled before showingTrackInfo is set and dialog 2 is shown, so the dialog
        // reads complete values.
        this.activity.removeDialog(3);
        this.activity.hideLoadingState();
        this.activity.infoTitle = this.item.title;
        // Missing info gives empty strings, so the artist, album and genre fields are never null.
        if (trackinfo != null) {
        	this.activity.infoArtist = trackinfo.artist;
        	this.activity.infoAlbum = trackinfo.album;
        	this.activity.infoGenre = trackinfo.genre;
        }
        else {
        	this.activity.infoArtist = "";
        	this.activity.infoAlbum = "";
        	this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }

}
