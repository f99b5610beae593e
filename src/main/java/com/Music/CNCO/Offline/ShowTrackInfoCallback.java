/*
 * Passes metadata lookup results for one item to the owner. On success it shows the track info
 * with that metadata. On failure it records the url only for the BAD_URL and NOT_A_STATUS_PAGE
 * statuses.
 */
package com.Music.CNCO.Offline;

final class ShowTrackInfoCallback implements MetadataTask.TrackLoadListener {
	final Audio565674 owner;
	final AudioItem item; 
    ShowTrackInfoCallback(Audio565674 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(ShoutcastInfo metadata) {
		owner.showTrackInfo(this.item, metadata);
	}
	@Override
	public final void onTrackLoadFailed(String url, int status) {
		// Only statuses -3 and -1 keep url on the owner. Other statuses are ignored.
		switch(status) {
		case MetadataTask.BAD_URL:
		case MetadataTask.NOT_A_STATUS_PAGE:
			owner.lastFailedUrl = url;
			break;
		}
	}
}
