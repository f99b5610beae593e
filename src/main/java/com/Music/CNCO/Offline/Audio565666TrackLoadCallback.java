package com.Music.CNCO.Offline;

final class Audio565666TrackLoadCallback implements MetadataTask.TrackLoadListener {

	final Audio565666 audio; final AudioItem item;
	
	Audio565666TrackLoadCallback(Audio565666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(ShoutcastInfo track) {
		audio.showTrackInfo(item, track); 
	}
	
	@Override
	public final void onTrackLoadFailed(String url, int errorCode) {
		// Only error codes -3 and -1 keep the failing url in lastFailedUrl; any other failure is
		// dropped.
		switch (errorCode) {
		case MetadataTask.BAD_URL:
		case MetadataTask.NOT_A_STATUS_PAGE:
			audio.lastFailedUrl = url; return;
		default:
			return;
		}
	}
}
