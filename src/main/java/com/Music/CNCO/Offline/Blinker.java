/*
 * Repeats a runnable on the main looper: start posts a tick that runs it and reposts itself, and
 * stop removes the pending tick, which ends the chain.
 */
package com.Music.CNCO.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(); the first run
 * comes half a second after start().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // Reposting after the run means each gap is half a second plus the time the run itself
            // takes.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // Removing any pending tick first keeps a second start call from running two chains at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
