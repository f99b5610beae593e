package com.Music.CNCO.Offline;

import android.widget.Toast;

final class Audio565662TrackInfoErrorRunnable implements Runnable
{
	final Audio565662 activity;
	
	Audio565662TrackInfoErrorRunnable(Audio565662 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// DIALOG_TRACKLOADING is closed first, so the toast is not left under it.
		activity.removeDialog(Audio565662.DIALOG_TRACKLOADING);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
