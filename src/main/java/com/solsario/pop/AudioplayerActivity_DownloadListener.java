package com.solsario.pop;

/**
 * Creates an anonymous DownloadListener class to handle audio download completion.
 */
final class AudioplayerActivity_DownloadListener implements DownloadHandler.DownloadListener {

    final Audioplayer_1603167759_6abc02e90f this$0;
    final AudioItem val$item;

    AudioplayerActivity_DownloadListener(final Audioplayer_1603167759_6abc02e90f this$0,
                           final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        this.this$0.handleDownloadResult(this.val$item, result);
    }

    @Override
    public final void onDownloadStatus(final String fileUrl, final int status) {
        // Only statuses -3 and -1 record the URL. Other statuses are ignored, and
        // downloadStatusMessage keeps its last value.
        if (status == DownloadHandler.STATUS_OFFLINE || status == DownloadHandler.STATUS_ERROR) {
            this.this$0.downloadStatusMessage = fileUrl;
        }
    }
}
