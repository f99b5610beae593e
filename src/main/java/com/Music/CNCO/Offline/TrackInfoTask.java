package com.Music.CNCO.Offline;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks (MetadataTask, AssetMetadataTask, StreamMetadataTask), so a
 * screen keeps whichever runs in one field and can cancel it. They report on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
