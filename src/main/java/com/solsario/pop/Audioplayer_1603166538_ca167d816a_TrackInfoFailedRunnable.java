/*
 * Tells the user with a long toast that the track info could not be read, after taking down the
 * loading dialog.
 */
package com.solsario.pop;

import android.widget.Toast;

final class Audioplayer_1603166538_ca167d816a_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1603167759_6abc02e90f player;

  Audioplayer_1603166538_ca167d816a_TrackInfoFailedRunnable(Audioplayer_1603167759_6abc02e90f player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    // Dialog 3 is removed first so it does not stay over the message.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
