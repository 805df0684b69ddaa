/*
 * Reports a failed track-info read with a long toast, after closing the loading dialog.
 */
package com.solsario.pop;

import android.widget.Toast;

final class Audioplayer_1603167032_abc6a3e689_TrackInfoFailedRunnable implements Runnable {
   final Audioplayer_1603167759_6abc02e90f player;

   Audioplayer_1603167032_abc6a3e689_TrackInfoFailedRunnable(Audioplayer_1603167759_6abc02e90f player) {
      this.player = player;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      // Closes dialog 3 first.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
