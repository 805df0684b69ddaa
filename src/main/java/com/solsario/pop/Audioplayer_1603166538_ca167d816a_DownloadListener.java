package com.solsario.pop;

/**
 * Download listener tied to one AudioItem. The result is passed back to the outer player together
 * with that item.
 */
final class Audioplayer_1603166538_ca167d816a_DownloadListener
  implements DownloadHandler.DownloadListener
{
  final Audioplayer_1603167759_6abc02e90f this$0;
  final AudioItem val$item;

  Audioplayer_1603166538_ca167d816a_DownloadListener(Audioplayer_1603167759_6abc02e90f paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$item = paramAudioItem;
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update downloadStatusMessage. Other codes are ignored and leave any earlier message
    // in place.
    if ((paramInt == DownloadHandler.STATUS_OFFLINE) || (paramInt == DownloadHandler.STATUS_ERROR))
      this$0.downloadStatusMessage = paramString;
  }

  @Override
  public final void onDownloadFinished(DownloadResult paramDownloadResult)
  {
    this$0.handleDownloadResult(val$item, paramDownloadResult);
  }
}
