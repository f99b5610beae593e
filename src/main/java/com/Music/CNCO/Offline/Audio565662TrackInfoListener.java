/*
 * Receives loaded TrackInfo and writes it into the activity's trackInfo fields, then opens
 * DIALOG_TRACKINFO. The title and description come from the AudioItem, and the shoutcast field is
 * always set blank.
 */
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
		// DIALOG_TRACKLOADING is closed before DIALOG_TRACKINFO is shown with the new values.
		activity.removeDialog(Audio565662.DIALOG_TRACKLOADING);
		
		activity.stopBlinking();
		
		activity.trackInfoTitle = item.title;
		
		// A null trackInfo gives empty strings for artist, album and year, so values from an
		// earlier item are not shown.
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
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		
		activity.showingTrackInfo = true;
		
		activity.resetTrackInfo();
		
		activity.showDialog(Audio565662.DIALOG_TRACKINFO);
	}
}
