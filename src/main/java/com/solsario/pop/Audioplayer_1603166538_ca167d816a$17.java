package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a$17
  implements TrackInfoCallback
{
  final Audioplayer_1603166538_ca167d816a this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a$17(Audioplayer_1603166538_ca167d816a paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Missing track info gives blank artist, album and
   * genre, never null.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1603166538_ca167d816a.access$4500(this$0);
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
    this$0.infoLocation = val$item.location;
    Audioplayer_1603166538_ca167d816a.access$4300(this$0);
    // Set before showDialog(2) is called.
    this$0.infoDialogRequested = true;
    Audioplayer_1603166538_ca167d816a.access$4700(this$0);
    this$0.showDialog(2);
  }
}
