/*
 * Passes download events for one AudioItem to the player activity: a finished download goes with
 * its item to handleDownloadResult, and a status message is stored on the activity only for the
 * offline and error codes.
 */
package com.solsario.pop;

final class PlayerDownloadListener implements DownloadHandler.DownloadListener{ private final com.solsario.pop.Audioplayer_1603167759_6abc02e90f activity;private final AudioItem item;
	
	PlayerDownloadListener(final com.solsario.pop.Audioplayer_1603167759_6abc02e90f activity,
			final
			com.solsario.pop.AudioItem item
		) {
		this.activity=activity;this.item=item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		activity.handleDownloadResult(item,result);
	}

	@Override
	public final void onDownloadStatus(String message, int status) {
		// only the messages of these two status codes are kept
		if(status==DownloadHandler.STATUS_OFFLINE||status==DownloadHandler.STATUS_ERROR) activity.downloadStatusMessage=message;
    }
}
