/*
 * Callback that fills the owner's track-info fields from a loaded TrackInfo plus the item's title
 * and description, then refreshes the view and shows dialog 2.
 */
package com.Music.CNCO.Offline;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio565674 owner;
	final AudioItem item; 
    TrackInfoLoadedListener(Audio565674 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = this.item.title;
		// A null trackInfo falls back to empty artist, album and year, so dialog 2 still opens
		// with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;

		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// Here resetTrackInfo runs after the fields are set and refreshed, whereas
		// EmptyTrackInfoTask calls it before setting them.
		owner.resetTrackInfo();			
		owner.showDialog(2);
	}
}
