package com.Music.CNCO.Offline;

import android.widget.Toast;

final class Audio565670$19 implements Runnable {
    final Audio565670 this$0;

    Audio565670$19(Audio565670 audio) {
        this$0 = audio;
    }

    /**
     * Only dialog 3 is removed and a toast is shown. No track-info field changes and dialog 2 is
     * not opened.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.Music.CNCO.Offline.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
