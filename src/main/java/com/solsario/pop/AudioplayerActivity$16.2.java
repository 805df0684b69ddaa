package com.solsario.pop;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
	final AudioItem item;
	final AudioplayerActivity this$0;

	AudioplayerActivity$16(AudioplayerActivity audio_this, AudioItem item) {
		this$0 = audio_this;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		// Passes the result to the activity together with the item this listener was built for.
		AudioplayerActivity.access$2900(this$0, item, downloadResult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store their message; other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.downloadMessage = s;
		}
	}
}
