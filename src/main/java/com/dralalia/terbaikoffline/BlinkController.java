/*
 * start() schedules the first run one interval later rather than at once. Each tick runs the task
 * first and then reposts itself, so the half second counts from the end of the task.
 */
package com.dralalia.terbaikoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing any pending tick first keeps a second start() from running two chains of ticks
        // at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
