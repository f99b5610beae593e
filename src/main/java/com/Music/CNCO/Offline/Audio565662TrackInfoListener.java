package com.Music.CNCO.Offline;

final class Audio565662TrackInfoListener implements TrackInfoListener
{
	final Audio565662 activity;
	final AudioItem item;
	
	Audio565662TrackInfoListener(Audio565662 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown with the new values.
		activity.removeDialog(3);
		
		activity.stopBlinking();
		
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog. Its fields are blanked so values from an earlier
		// track are not shown.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Always cleared on this path.
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		
		activity.showingTrackInfo = true;
		
		activity.resetTrackInfo();
		
		activity.showDialog(2);
	}
}
