/*
 * Runnable that shows the track-info dialog for an item without looked-up metadata. It closes
 * dialog 3, stops blinking, clears the owner's fields and fills in only the item's title and
 * description, then refreshes the view and opens dialog 2.
 */
package com.Music.CNCO.Offline;

final class EmptyTrackInfoTask implements Runnable {
	final Audio565674 owner;
	final AudioItem item; 
    EmptyTrackInfoTask(Audio565674 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.resetTrackInfo();			
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
