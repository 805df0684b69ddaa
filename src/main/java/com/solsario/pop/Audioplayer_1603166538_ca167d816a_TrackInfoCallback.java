/*
 * Fills the player's info fields from a loaded TrackInfo and from the item's own title and URL,
 * then hides the loading state and rebuilds and shows the info dialog. readTrackInfo posts it to
 * the UI thread.
 */
package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1603167759_6abc02e90f player;
  final AudioItem item;

  Audioplayer_1603166538_ca167d816a_TrackInfoCallback(Audioplayer_1603167759_6abc02e90f player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Missing track info gives blank artist, album and
   * genre, never null.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    player.removeDialog(3);
    player.hideLoadingState();
    player.infoTitle = item.title;
    if (info != null)
    {
      player.infoArtist = info.artist;
      player.infoAlbum = info.album;
      player.infoGenre = info.genre;
    }
    else
    {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    // The comment is always cleared, because TrackInfo supplies none.
    player.infoComment = "";
    player.infoPath = item.path;
    // Joins the fields just set into the dialog text, skipping empty ones.
    player.applyTrackInfo();
    // Set before showDialog(2) is called.
    player.showingTrackInfo = true;
    // Drops the cached dialog 2 so the next showDialog rebuilds it with the new text.
    player.prepareInfoDialog();
    player.showDialog(2);
  }
}
