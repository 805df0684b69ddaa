/*
 * Posted to the UI thread when reading the cached file's track info throws. A separate task has
 * already hidden the loading indicator.
 */
package com.solsario.pop;

import android.widget.Toast;

/**
 * A Runnable that reports that the track info could not be retrieved.
 */
final class AudioplayerActivity_TrackInfoFailedRunnable implements Runnable {

    final Audioplayer_1603167759_6abc02e90f player;

    AudioplayerActivity_TrackInfoFailedRunnable(final Audioplayer_1603167759_6abc02e90f player) {
        super();
        this.player = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the paths that do show track info, and then a long
        // toast reports the failure.
        this.player.removeDialog(3);
        // LENGTH_LONG keeps the failure on screen longer than the short toast used for download
        // results.
        Toast.makeText(this.player,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
             .show();
    }
}
