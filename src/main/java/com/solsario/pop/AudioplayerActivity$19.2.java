package com.solsario.pop;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity audio_this) {
		this$0 = audio_this;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without opening dialog 2; only the toast reports the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
