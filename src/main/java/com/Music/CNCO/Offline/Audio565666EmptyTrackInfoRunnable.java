/*
 * Shows the track-info dialog for an item using only its own title and description, after closing
 * the progress dialog and calling stopBlinking and resetTrackInfo.
 */
package com.Music.CNCO.Offline;

final class Audio565666EmptyTrackInfoRunnable implements Runnable {

	final Audio565666 audio; final AudioItem item;
	
	Audio565666EmptyTrackInfoRunnable(Audio565666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(Audio565666.DIALOG_PROGRESS);
		
		audio.stopBlinking();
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

		audio.showDialog(Audio565666.DIALOG_SHOW_INFO);
	}
}
