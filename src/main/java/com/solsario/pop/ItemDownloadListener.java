package com.solsario.pop;

/**
 * Passes download results and status messages from ItemDownloader to the activity for one item.
 */
final class ItemDownloadListener implements ItemDownloader.Listener {
	final Audioplayer_1603167386_aaad5d726d activity ;
    final AudioItem item ;
    
    ItemDownloadListener( Audioplayer_1603167386_aaad5d726d activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void onDownloadResult(final DownloadResult downloadresult) {
        Audioplayer_1603167386_aaad5d726d.access$2900( this.activity , this.item, downloadresult ) ;
    }
    
    @Override
    public final void onStatus(final String message, final int status) {
        // Only statuses -3 and -1 store their message. Every other status is ignored.
        switch (status) {
        case -3:
        case -1: {
            this.activity.downloadMessage = message;
            break;
        }
        }
    }

}
