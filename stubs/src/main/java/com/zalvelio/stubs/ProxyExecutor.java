// The stand-in proxies' shared task threads: four daemon threads that run a task once or at a fixed rate.
package com.zalvelio.stubs;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ProxyExecutor {

    private final ScheduledExecutorService executor;

    public ProxyExecutor(String threadName) {
        executor = Executors.newScheduledThreadPool(4, task -> {
            Thread thread = new Thread(task, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs the task after the delay, then every period if the period is positive. */
    public Future<?> schedule(Runnable task, long delay, long period, TimeUnit unit) {
        return period > 0
                ? executor.scheduleAtFixedRate(task, delay, period, unit)
                : executor.schedule(task, delay, unit);
    }

    public void shutdown() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
