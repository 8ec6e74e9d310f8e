/*
 * Repeats a task every 500 ms on a Handler tied to the creating thread, for as long as running is
 * set.
 */
package com.privinor.hiphoprapmusic;

import android.os.Handler;

/**
 * Runs a Runnable every interval milliseconds while running is set. The owner posts task to
 * start it and removes it from handler to stop it.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after each run, so clearing running lets the current run finish and
                // stops any further posts.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
