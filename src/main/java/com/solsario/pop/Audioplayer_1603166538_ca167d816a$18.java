package com.solsario.pop;

final class Audioplayer_1603166538_ca167d816a$18
  implements Runnable
{
  final Audioplayer_1603166538_ca167d816a this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a$18(Audioplayer_1603166538_ca167d816a paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1603166538_ca167d816a.access$4500(this$0);
    Audioplayer_1603166538_ca167d816a.access$4700(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audioplayer_1603166538_ca167d816a.access$4300(this$0);
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }
}
