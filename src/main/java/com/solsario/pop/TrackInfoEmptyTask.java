/*
 * Runnable that shows track info for an item without metadata: it removes dialog 3, clears the
 * loading state, blanks artist, album, genre and comment, takes title and path from the item, then
 * shows dialog 2.
 */
package com.solsario.pop;

final class TrackInfoEmptyTask implements Runnable { private final Audioplayer_1603167759_6abc02e90f activity; private final AudioItem item;

	TrackInfoEmptyTask(final Audioplayer_1603167759_6abc02e90f activity,final AudioItem item) {
		this.activity=activity;this.item=item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);activity.hideLoadingState();activity.prepareInfoDialog();activity.infoTitle=item.title;activity.infoArtist="";activity.infoAlbum="";activity.infoGenre="";activity.infoComment="";
		activity.infoPath=item.path;activity.applyTrackInfo();activity.showingTrackInfo=true;activity.showDialog(2);
		
	}
}
