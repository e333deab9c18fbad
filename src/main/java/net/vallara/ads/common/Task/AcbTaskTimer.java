/*
 * Defers work onto one looper through a Handler and can drop all of it at once. Each runAsync
 * posts a wrapper that checks the canceled flag, and cancel() both sets the flag and removes
 * pending posts.
 */
package net.vallara.ads.common.Task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one piece of work later on the looper of the thread that created the timer (the main
 * looper when that thread has none). After cancel() no scheduled work runs.
 */
public class AcbTaskTimer {
    private final Handler handler;
    private volatile boolean canceled;

    public AcbTaskTimer() {
        // Captured at construction, so the thread that builds the timer decides where work runs,
        // not the thread that later calls runAsync.
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Runs the work asynchronously, after the current message of the timer's looper.
     */
    public void runAsync(Runnable runnable) {
        runAsync(runnable, 0);
    }

    public void runAsync(final Runnable runnable, int delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Covers a wrapper already taken off the queue when cancel() runs on another
                // thread; the flag is never cleared, so work posted after cancel() never runs
                // either.
                if (!canceled) {
                    runnable.run();
                }
            }
        }, Math.max(0, delayMillis));
    }

    public void cancel() {
        canceled = true;
        handler.removeCallbacksAndMessages(null);
    }
}
