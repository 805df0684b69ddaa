package com.solsario.pop;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioItem item;
	final AudioplayerActivity this$0;

	AudioplayerActivity$17(AudioplayerActivity audio_this, AudioItem item) {
		this$0 = audio_this;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		AudioplayerActivity.access$4500(this$0);
		this$0.trackTitle = item.title;
		// A null trackinfo still leads to dialog 2, with artist, album and comment blank. The
		// title and description always come from the item.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackComment = trackinfo.comment;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackComment = "";
		}
		this$0.trackNotes = "";
		this$0.trackDescription = item.description;
		AudioplayerActivity.access$4300(this$0);
		this$0.trackInfoLoaded = true;
		AudioplayerActivity.access$4700(this$0);
		this$0.showDialog(2);
	}
}
