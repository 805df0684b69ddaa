package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a_TrackInfoEmptyRunnable
  implements Runnable
{
  final Audioplayer_1603167759_6abc02e90f this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a_TrackInfoEmptyRunnable(Audioplayer_1603167759_6abc02e90f paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.hideLoadingState();
    this$0.prepareInfoDialog();
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    this$0.applyTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
