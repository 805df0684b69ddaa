package com.solsario.pop;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final AudioItem item ;
	final Audioplayer_1603167386_aaad5d726d activity ;
    
    TrackInfoLoadListener( Audioplayer_1603167386_aaad5d726d activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        // Fields are filled before trackInfoReady is set and dialog 2 is shown, so the dialog
        // reads complete values.
        this.activity.removeDialog(3);
        Audioplayer_1603167386_aaad5d726d.access$4500(this.activity);
        this.activity.trackTitle = this.item.title;
        // Missing info gives empty strings, so the artist, album and year fields are never null.
        if (trackinfo != null) {
        	this.activity.trackArtist = trackinfo.artist;
        	this.activity.trackAlbum = trackinfo.album;
        	this.activity.trackYear = trackinfo.year;
        }
        else {
        	this.activity.trackArtist = "";
        	this.activity.trackAlbum = "";
        	this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1603167386_aaad5d726d.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1603167386_aaad5d726d.access$4700(this.activity);
        this.activity.showDialog(2);
    }

}
