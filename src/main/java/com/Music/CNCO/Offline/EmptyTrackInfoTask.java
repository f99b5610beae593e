package com.Music.CNCO.Offline;

/**
 * Shows dialog 2 with only the item's own values and every looked-up field blank.
 */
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
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();			
		owner.trackInfoTitle = this.item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.d;
		
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
