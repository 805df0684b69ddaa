/*
 * Ties one download to the track it was started for, so the player's result handler knows which
 * title to report. Status messages are stored on the player, where handleDownloadResult reads them
 * back when a download fails.
 */
package com.solsario.pop;

/**
 * A DownloadListener that handles audio download completion.
 */
final class AudioplayerActivity_DownloadListener implements DownloadHandler.DownloadListener {

    final Audioplayer_1603167759_6abc02e90f player;
    final AudioItem item;

    AudioplayerActivity_DownloadListener(final Audioplayer_1603167759_6abc02e90f player,
                           final AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        // The stored item goes along with the result, giving the handler the track's title.
        this.player.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onDownloadStatus(final String message, final int status) {
        // Only statuses -3 and -1 record the message. Other statuses are ignored, and
        // downloadStatusMessage keeps its last value.
        if (status == DownloadHandler.STATUS_OFFLINE || status == DownloadHandler.STATUS_ERROR) {
            this.player.downloadStatusMessage = message;
        }
    }
}
