package com.Music.CNCO.Offline;

/**
 * Hands metadata loaded for one item to its owner.
 */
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
	public final void onTrackLoadFailed(String s, int status) {
		// Only statuses -3 and -1 keep s on the owner. Other statuses are ignored.
		switch(status) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
