package com.Music.CNCO.Offline;

final class Audio565668TrackInfoCallback implements TrackInfoCallback {

	final Audio565668 audio; final AudioItem item;
	
	Audio565668TrackInfoCallback(Audio565668 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		
		Audio565668.stopBlinking(audio);
		
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the info view, with artist, album and year set to empty
		// strings, never null.
		if (trackInfo != null) {
			
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio565668.refreshTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		
		// Here the reset runs after the fields are filled and showingTrackInfo is set.
		Audio565668.resetTrackInfo(audio);
		
		audio.showDialog(2);
	}
}
