package com.solsario.pop;

/**
 * Creates an anonymous DownloadListener class to handle audio download completion.
 */
final class AudioplayerActivity$16 implements Downloader.DownloadListener {

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(final AudioplayerActivity this$0,
                           final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        AudioplayerActivity.access$2900(this.this$0, this.val$item, result);
    }

    @Override
    public final void onDownloadStatus(final String fileUrl, final int status) {
        // Only statuses -3 and -1 record the URL. Other statuses are ignored, and
        // failedDownloadUrl keeps its last value.
        if (status == -3 || status == -1) {
            this.this$0.failedDownloadUrl = fileUrl;
        }
    }
}
