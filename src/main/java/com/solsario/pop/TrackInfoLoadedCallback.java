/*
 * Receives the loaded TrackInfo for one item and shows it: dialog 3 is removed, and the activity's
 * info fields are filled from the item and from info. Artist, album and genre are blanked when
 * info is null, and the comment is always blank. Dialog 2 is then shown.
 */
package com.solsario.pop;

final class TrackInfoLoadedCallback implements TrackInfoCallback{ private final Audioplayer_1603167759_6abc02e90f activity; private final AudioItem item;

	TrackInfoLoadedCallback(final Audioplayer_1603167759_6abc02e90f activity,final com.solsario.pop.AudioItem item) {
		this.activity=activity;this.item=item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		activity.removeDialog(3);activity.hideLoadingState();activity.infoTitle=item.title;
		if(info!=null){
			activity.infoArtist=info.artist;
			activity.infoAlbum=info.album;
			activity.infoGenre=info.genre;
		}
		else{
			activity.infoArtist="";
			activity.infoAlbum="";
			activity.infoGenre="";
		}
		activity.infoComment="";
		activity.infoPath=item.path;
		activity.applyTrackInfo();activity.showingTrackInfo=true;activity.prepareInfoDialog();activity.showDialog(2);
	}
}
