package com.solsario.pop;

final class Audioplayer_1603167032_abc6a3e689$18 implements Runnable {
   final Audioplayer_1603167032_abc6a3e689 player;
   final AudioItem item;

   Audioplayer_1603167032_abc6a3e689$18(Audioplayer_1603167032_abc6a3e689 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      Audioplayer_1603167032_abc6a3e689.access$4500(this.player);
      Audioplayer_1603167032_abc6a3e689.access$4700(this.player);
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      Audioplayer_1603167032_abc6a3e689.access$4300(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
