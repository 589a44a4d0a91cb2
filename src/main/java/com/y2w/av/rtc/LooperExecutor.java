package com.y2w.av.rtc;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs tasks in order on a Looper thread of its own, started when it is made.
 */
public class LooperExecutor implements Executor {

    private final Handler handler;

    public LooperExecutor() {
        // Each instance starts its own thread.
        HandlerThread thread = new HandlerThread("LooperExecutor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void execute(Runnable runnable) {
        // Even from the looper thread itself, tasks are queued rather than run inline, so
        // submission order holds.
        handler.post(runnable);
    }
}
