/*
 * Binds one AudioItem to the activity for a download. The finished result goes to
 * handleDownloadResult together with that item.
 */
package com.solsario.pop;

/**
 * Passes download results and status messages from DownloadHandler to the activity for one item.
 */
final class ItemDownloadListener implements DownloadHandler.DownloadListener {
	final Audioplayer_1603167759_6abc02e90f activity ;
    final AudioItem item ;
    
    ItemDownloadListener( Audioplayer_1603167759_6abc02e90f activity, AudioItem item) {
        this.activity = activity ;
        this.item = item ;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult downloadresult) {
        this.activity.handleDownloadResult(this.item, downloadresult) ;
    }
    
    @Override
    public final void onDownloadStatus(final String message, final int status) {
        // Only offline and error statuses store their message on the activity; every other status
        // is ignored.
        switch (status) {
        case DownloadHandler.STATUS_OFFLINE:
        case DownloadHandler.STATUS_ERROR: {
            this.activity.downloadStatusMessage = message;
            break;
        }
        }
    }

}
