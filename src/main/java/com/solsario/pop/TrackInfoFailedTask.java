/*
 * Runnable that removes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solsario.pop;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable { private final Audioplayer_1603167759_6abc02e90f activity;

	TrackInfoFailedTask(final com.solsario.pop.Audioplayer_1603167759_6abc02e90f activity) {
		this.activity=activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
