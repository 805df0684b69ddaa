/*
 * Shows the info dialog once a track's TrackInfo has been read. The loading dialog and indicator
 * go away, the fields are filled, their text is built, and dialog 2 is rebuilt and shown.
 */
package com.solsario.pop;

final class Audioplayer_1603167032_abc6a3e689_TrackInfoCallback implements TrackInfoCallback {
   final Audioplayer_1603167759_6abc02e90f player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689_TrackInfoCallback(Audioplayer_1603167759_6abc02e90f player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.player.removeDialog(3);
      this.player.hideLoadingState();
      this.player.infoTitle = this.item.title;
      // A null info blanks the three fields, so values from an earlier track do not show.
      if(info != null) {
         this.player.infoArtist = info.artist;
         this.player.infoAlbum = info.album;
         this.player.infoGenre = info.genre;
      } else {
         this.player.infoArtist = "";
         this.player.infoAlbum = "";
         this.player.infoGenre = "";
      }

      // The comment field is always cleared, even when info is present.
      this.player.infoComment = "";
      this.player.infoPath = this.item.path;
      this.player.applyTrackInfo();
      this.player.showingTrackInfo = true;
      this.player.prepareInfoDialog();
      this.player.showDialog(2);
   }
}
