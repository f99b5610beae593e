/*
 * Shows the track-info dialog for an item using only its own title and description, after closing
 * the getting-info dialog and calling stopTimeBlink and resetTrackInfo.
 */
package com.Music.CNCO.Offline;

final class Audio565668EmptyTrackInfoRunnable implements Runnable {

	final Audio565668 audio; final AudioItem item;
	
	Audio565668EmptyTrackInfoRunnable(Audio565668 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(Audio565668.DIALOG_GETTING_TRACK_INFO);
		
		audio.stopTimeBlink();
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = item.title;
		// Fields with no looked-up metadata get empty strings, never null.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfo();
		
		audio.showingTrackInfo = true;

		audio.showDialog(Audio565668.DIALOG_TRACK_INFO);
	}
}
