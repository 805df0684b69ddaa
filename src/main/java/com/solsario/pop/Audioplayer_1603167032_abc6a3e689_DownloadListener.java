/*
 * Keeps a track's download tied to its item and passes the messages of failing statuses to the
 * player. The player shows the last such message if the download ends without success.
 */
package com.solsario.pop;

/**
 * Receives the download outcome for one AudioItem and hands a finished result back to the player.
 */
final class Audioplayer_1603167032_abc6a3e689_DownloadListener implements DownloadHandler.DownloadListener {
   final Audioplayer_1603167759_6abc02e90f player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689_DownloadListener(Audioplayer_1603167759_6abc02e90f player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onDownloadFinished(DownloadResult result) {
      // The item goes with the result so the toast can name the title.
      this.player.handleDownloadResult(this.item, result);
   }

   @Override
   public final void onDownloadStatus(String error, int code) {
      // Only error codes -3 and -1 keep their message. Errors with any other code are dropped.
      if(code == DownloadHandler.STATUS_OFFLINE || code == DownloadHandler.STATUS_ERROR) {
         this.player.downloadStatusMessage = error;
      }

   }
}
