// Stand-in for BungeeCord's task scheduler: runs plug-in tasks on a ScheduledExecutorService.
package com.zalvelio.stubs.bungee;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zalvelio.stubs.ProxyExecutor;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class BungeeScheduler implements TaskScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, Future<?>> futures = new ConcurrentHashMap<>();
    private final ProxyExecutor executor = new ProxyExecutor("bungee-scheduler");

    BungeeScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void cancel(int id) {
        // An id with no task is silently ignored here, whereas BungeeCord's scheduler throws
        // IllegalArgumentException for an id it does not know.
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
        futures.put(id, executor.schedule(guarded, delay, period, unit));
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        // Always throws in this stub, unlike BungeeCord, whose scheduler returns an Unsafe handle
        // that gives out each plug-in's executor service.
        throw new UnsupportedOperationException();
    }

    void shutdown() {
        executor.shutdown();
    }

    private record Task(int getId, Plugin getOwner, Runnable getTask, BungeeScheduler scheduler)
            implements ScheduledTask {

        @Override
        public void cancel() {
            scheduler.cancel(getId);
        }
    }
}
