package com.Music.CNCO.Offline;

final class Audio565666TrackLoadCallback implements TrackLoader.TrackLoadListener {

	final Audio565666 audio; final AudioItem item;
	
	Audio565666TrackLoadCallback(Audio565666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(Track track) {
		Audio565666.showTrackInfo(audio, item, track); 
	}
	
	@Override
	public final void onTrackLoadFailed(String errorInfo, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml; any other failure is
		// dropped.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = errorInfo; return;
		default:
			return;
		}
	}
}
