/*
 * Shows the track-info dialog for an item using only its own title and description. It closes the
 * loading dialog and stops blinking, then fills the activity's trackInfo fields, blanking artist,
 * album, year and shoutcast. Finally it refreshes the display, marks showingTrackInfo and opens
 * DIALOG_TRACKINFO.
 */
package com.Music.CNCO.Offline;

final class Audio565662ShowTrackInfoRunnable implements Runnable
{
	final Audio565662 activity;
	final AudioItem item;
	
	Audio565662ShowTrackInfoRunnable(Audio565662 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(Audio565662.DIALOG_TRACKLOADING);
		
		activity.stopBlinking();
		
		// Unlike the listener path, the track info is reset before the fields are set.
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(Audio565662.DIALOG_TRACKINFO);
	}
}
