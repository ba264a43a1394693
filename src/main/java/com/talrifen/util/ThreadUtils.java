package com.talrifen.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The one platform thread on which work for the engine runs, in the order it was posted.
 */
public final class ThreadUtils {
    private static final ScheduledExecutorService PLATFORM = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "talrifen-platform");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {}

    public static void postToPlatformThread(Runnable runnable, long delayMillis) {
        PLATFORM.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
