package com.solsario.pop;

/**
 * Download listener tied to one AudioItem. The result is passed back to the outer player together
 * with that item.
 */
final class Audioplayer_1603166538_ca167d816a$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1603166538_ca167d816a this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a$16(Audioplayer_1603166538_ca167d816a paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update lastError. Other codes are ignored and leave any earlier message
    // in place.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastError = paramString;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audioplayer_1603166538_ca167d816a.access$2900(this$0, val$item, paramDownloadResult);
  }
}
