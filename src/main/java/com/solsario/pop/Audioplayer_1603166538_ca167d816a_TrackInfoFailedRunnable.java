package com.solsario.pop;

import android.widget.Toast;

final class Audioplayer_1603166538_ca167d816a_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1603167759_6abc02e90f this$0;

  Audioplayer_1603166538_ca167d816a_TrackInfoFailedRunnable(Audioplayer_1603167759_6abc02e90f paramAudioplayer)
  {
    this$0 = paramAudioplayer;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed first so it does not stay over the message.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
