package com.solsario.pop;

final class AudioplayerActivity$18 implements Runnable {
	final AudioItem item;
	final AudioplayerActivity this$0;

	AudioplayerActivity$18(AudioplayerActivity audio_this, AudioItem item) {
		this$0 = audio_this;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Same end state as the callback given null trackinfo, except that access$4700 runs before
		// the fields are set instead of after.
		AudioplayerActivity.access$4500(this$0);
		AudioplayerActivity.access$4700(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackNotes = "";
		this$0.trackDescription = item.description;
		AudioplayerActivity.access$4300(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
