/*
 * Receives a track-info lookup result, closes the getting-info dialog, copies artist, album and
 * year into the screen's track-info fields and opens the info dialog.
 */
package com.Music.CNCO.Offline;

final class Audio565668TrackInfoCallback implements TrackInfoListener {

	final Audio565668 audio; final AudioItem item;
	
	Audio565668TrackInfoCallback(Audio565668 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		audio.removeDialog(Audio565668.DIALOG_GETTING_TRACK_INFO);
		
		audio.stopTimeBlink();
		
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Shoutcast stays empty in both branches.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshTrackInfo();
		
		audio.showingTrackInfo = true;
		
		// Unlike the empty-info runnable, resetTrackInfo runs here after the fields are filled and
		// refreshed.
		audio.resetTrackInfo();
		
		audio.showDialog(Audio565668.DIALOG_TRACK_INFO);
	}
}
