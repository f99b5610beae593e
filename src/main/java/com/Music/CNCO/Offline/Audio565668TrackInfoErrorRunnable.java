/*
 * Reports a failed track-info lookup: it closes the getting-info dialog and shows a long toast,
 * using the screen object as the toast's context.
 */
package com.Music.CNCO.Offline;

import android.widget.Toast;

final class Audio565668TrackInfoErrorRunnable implements Runnable {
	
	final Audio565668 audio;
	
	Audio565668TrackInfoErrorRunnable(Audio565668 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio565668.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
