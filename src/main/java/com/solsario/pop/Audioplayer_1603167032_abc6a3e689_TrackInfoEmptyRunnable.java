/*
 * Shows the info dialog with just the item's title and URL, for when the cached file is not ready
 * or the cache service is not bound.
 */
package com.solsario.pop;

final class Audioplayer_1603167032_abc6a3e689_TrackInfoEmptyRunnable implements Runnable {
   final Audioplayer_1603167759_6abc02e90f player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689_TrackInfoEmptyRunnable(Audioplayer_1603167759_6abc02e90f player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      this.player.hideLoadingState();
      // This runs before the fields are set. The text is still current, because dialog 2 is only
      // built at showDialog.
      this.player.prepareInfoDialog();
      this.player.infoTitle = this.item.title;
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
      this.player.infoComment = "";
      this.player.infoPath = this.item.path;
      this.player.applyTrackInfo();
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
