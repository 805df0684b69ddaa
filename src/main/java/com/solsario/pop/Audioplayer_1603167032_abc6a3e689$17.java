package com.solsario.pop;

final class Audioplayer_1603167032_abc6a3e689$17 implements TrackInfoCallback {
   final Audioplayer_1603167032_abc6a3e689 player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689$17(Audioplayer_1603167032_abc6a3e689 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onInfoReceived(TrackInfo info) {
      this.player.removeDialog(3);
      Audioplayer_1603167032_abc6a3e689.access$4500(this.player);
      this.player.trackTitle = this.item.title;
      if(info != null) {
         this.player.trackArtist = info.artist;
         this.player.trackAlbum = info.album;
         this.player.trackGenre = info.genre;
      } else {
         this.player.trackArtist = "";
         this.player.trackAlbum = "";
         this.player.trackGenre = "";
      }

      // The comment field is always cleared, even when info is present.
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      Audioplayer_1603167032_abc6a3e689.access$4300(this.player);
      this.player.showingTrackInfo = true;
      Audioplayer_1603167032_abc6a3e689.access$4700(this.player);
      this.player.showDialog(2);
   }
}
