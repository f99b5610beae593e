package com.Music.CNCO.Offline;

final class Audio565662PlaylistCallback implements MetadataTask.TrackLoadListener
{
	final Audio565662 activity;
	final AudioItem item;
	
	Audio565662PlaylistCallback(Audio565662 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onTrackLoadFailed(String metadata, int abortMode)
	{
		// Only abort modes -3 and -1 record the failed URL. Any other mode leaves lastFailedUrl
		// unchanged.
		if (abortMode == -3 || abortMode == -1)
		{
			activity.lastFailedUrl = metadata;
		}
	}
}
