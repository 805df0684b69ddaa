package com.solsario.pop;

/**
 * Receives the download outcome for one AudioItem and hands a finished result back to the player.
 */
final class Audioplayer_1603167032_abc6a3e689$16 implements Downloader.DownloadListener {
   final Audioplayer_1603167032_abc6a3e689 player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689$16(Audioplayer_1603167032_abc6a3e689 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onDownloadFinished(DownloadResult result) {
      Audioplayer_1603167032_abc6a3e689.access$2900(this.player, this.item, result);
   }

   @Override
   public final void onDownloadError(String error, int code) {
      // Only error codes -3 and -1 keep their message. Errors with any other code are dropped.
      if(code == -3 || code == -1) {
         this.player.lastDownloadError = error;
      }

   }
}
