package com.solsario.pop;

/**
 * Same result as a successful load that returns no info, except that access$4700 runs before the
 * fields are filled.
 */
final class TrackInfoEmptyRunnable implements Runnable {
	final Audioplayer_1603167386_aaad5d726d activity ;
    final AudioItem item ;
    
    TrackInfoEmptyRunnable( Audioplayer_1603167386_aaad5d726d activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1603167386_aaad5d726d.access$4500(this.activity);
        Audioplayer_1603167386_aaad5d726d.access$4700(this.activity);
        this.activity.trackTitle = this.item.title;
    	// Empty strings rather than null.
    	this.activity.trackArtist = "";
    	this.activity.trackAlbum = "";
    	this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1603167386_aaad5d726d.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
    
}
