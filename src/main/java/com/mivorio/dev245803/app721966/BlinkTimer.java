package com.mivorio.dev245803.app721966;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread until stopped (the blinking time label).
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starting again restarts the interval, so the runnable is never scheduled twice.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
