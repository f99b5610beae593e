/*
 * Reports a failed track-info lookup: it closes the progress dialog and shows a long toast, using
 * the screen object as the toast's context.
 */
package com.Music.CNCO.Offline;

import android.widget.Toast;

final class Audio565666TrackInfoErrorRunnable implements Runnable {
	
	final Audio565666 audio;
	
	Audio565666TrackInfoErrorRunnable(Audio565666 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio565666.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
