/*
 * Shows the info dialog with only the item's title and URL, for when the cached file is missing or
 * no cache service is bound.
 */
package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a_TrackInfoEmptyRunnable
  implements Runnable
{
  final Audioplayer_1603167759_6abc02e90f player;
  final AudioItem item;

  Audioplayer_1603166538_ca167d816a_TrackInfoEmptyRunnable(Audioplayer_1603167759_6abc02e90f player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    player.hideLoadingState();
    // Dialog 2 is only built at showDialog, after applyTrackInfo, so discarding it before the
    // fields are set still shows the new text.
    player.prepareInfoDialog();
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoPath = item.path;
    player.applyTrackInfo();
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
