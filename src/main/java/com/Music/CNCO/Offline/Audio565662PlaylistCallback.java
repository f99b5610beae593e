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
	public final void onTrackLoadFailed(String url, int code)
	{
		// Only codes BAD_URL and NOT_A_STATUS_PAGE record the failed URL. Any other code leaves
		// lastFailedUrl unchanged.
		if (code == MetadataTask.BAD_URL || code == MetadataTask.NOT_A_STATUS_PAGE)
		{
			activity.lastFailedUrl = url;
		}
	}
}
