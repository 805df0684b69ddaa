/*
 * On failure to fetch track info, removes the activity's dialog with id 3 and shows a long toast,
 * without filling any info fields.
 */
package com.solsario.pop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1603167759_6abc02e90f activity ;
    
    TrackInfoErrorRunnable( Audioplayer_1603167759_6abc02e90f activity ) {
        this.activity = activity ;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
