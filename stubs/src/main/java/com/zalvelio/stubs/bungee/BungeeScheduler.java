// Stand-in for BungeeCord's task scheduler: runs plug-in tasks on a ScheduledExecutorService.
package com.zalvelio.stubs.bungee;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class BungeeScheduler implements TaskScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, Future<?>> futures = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "bungee-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    BungeeScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void cancel(int id) {
        tasks.remove(id);
        Future<?> future = futures.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.getOwner() == plugin) {
                cancel(task.getId());
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(ids.incrementAndGet(), Objects.requireNonNull(owner, "owner"),
                Objects.requireNonNull(task, "task"), this);
        int id = scheduled.getId();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Task " + id + " of " + owner.getDescription().getName() + " threw", failure);
            } finally {
                if (period <= 0) {
                    tasks.remove(id);
                    futures.remove(id);
                }
            }
        };
        tasks.put(id, scheduled);
        futures.put(id, period > 0
                ? executor.scheduleAtFixedRate(guarded, delay, period, unit)
                : executor.schedule(guarded, delay, unit));
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    void shutdown() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private record Task(int getId, Plugin getOwner, Runnable getTask, BungeeScheduler scheduler)
            implements ScheduledTask {

        @Override
        public void cancel() {
            scheduler.cancel(getId);
        }
    }
}
