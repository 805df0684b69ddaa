/*
 * Relays one download's callbacks to the player. Failure messages go into a player field, and the
 * final result goes to handleDownloadResult, which reads that field when the download did not
 * succeed.
 */
package com.solsario.pop;

/**
 * Download listener tied to one AudioItem. The result is passed back to the outer player together
 * with that item.
 */
final class Audioplayer_1603166538_ca167d816a_DownloadListener
  implements DownloadHandler.DownloadListener
{
  final Audioplayer_1603167759_6abc02e90f player;
  final AudioItem item;

  Audioplayer_1603166538_ca167d816a_DownloadListener(Audioplayer_1603167759_6abc02e90f player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onDownloadStatus(String message, int status)
  {
    // Only codes -3 and -1 update downloadStatusMessage. Other codes are ignored and leave any earlier message
    // in place.
    if ((status == DownloadHandler.STATUS_OFFLINE) || (status == DownloadHandler.STATUS_ERROR))
      player.downloadStatusMessage = message;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    // The item is passed along so the success toast can name the track's title.
    player.handleDownloadResult(item, result);
  }
}
