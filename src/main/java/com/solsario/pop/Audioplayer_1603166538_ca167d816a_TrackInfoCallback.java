package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1603167759_6abc02e90f this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a_TrackInfoCallback(Audioplayer_1603167759_6abc02e90f paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Missing track info gives blank artist, album and
   * genre, never null.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.hideLoadingState();
    this$0.infoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The comment is always cleared, because TrackInfo supplies none.
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    this$0.applyTrackInfo();
    // Set before showDialog(2) is called.
    this$0.showingTrackInfo = true;
    this$0.prepareInfoDialog();
    this$0.showDialog(2);
  }
}
