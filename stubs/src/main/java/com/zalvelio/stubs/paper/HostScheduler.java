// Stand-in for the Paper server's main thread and scheduler: one "Server thread" that runs the
// host's jobs at once and the plug-ins' sync tasks at 20 ticks a second, plus a pool for async
// tasks.
package com.zalvelio.stubs.paper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class HostScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final PaperHost host;
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running;
    private volatile long tick;

    HostScheduler(PaperHost host) {
        this.host = host;
        main.setDaemon(true);
    }

    void start() {
        running = true;
        main.start();
    }

    /** Ends the main thread once the jobs queued so far have run, and stops the async pool. */
    void shutdown() throws InterruptedException {
        synchronized (this) {
            running = false;
            jobs.add(() -> { });
        }
        main.join();
        async.shutdownNow();
    }

    boolean isMain() {
        return Thread.currentThread() == main;
    }

    /** Runs the task on the main thread (at once when already there) and waits for it. */
    <T> T call(Callable<T> task) {
        if (isMain()) {
            try {
                return task.call();
            } catch (Exception failure) {
                throw unchecked(failure);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        synchronized (this) {
            if (!running) {
                throw new IllegalStateException("The server is not running");
            }
            jobs.add(future);
        }
        try {
            return future.get();
        } catch (ExecutionException failure) {
            throw unchecked(failure.getCause());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        }
    }

    private static RuntimeException unchecked(Throwable failure) {
        if (failure instanceof Error error) {
            throw error;
        }
        return failure instanceof RuntimeException runtime ? runtime : new RuntimeException(failure);
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                heartbeat();
                next += TICK_NANOS;
                // More than two seconds behind: skip the missed ticks, as the server does.
                if (System.nanoTime() - next > 40 * TICK_NANOS) {
                    next = System.nanoTime() + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException ignored) {
                // Only shutdown ends the loop.
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            job.run();
        }
    }

    private void heartbeat() {
        long now = ++tick;
        for (Task task : tasks) {
            if (!task.sync || task.cancelled || task.next > now) {
                continue;
            }
            task.execute();
            if (task.period > 0) {
                task.next = now + task.period;
            } else {
                tasks.remove(task);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        Objects.requireNonNull(body, "Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, sync, period, tick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period == 0 ? 1 : period, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task = schedule(plugin, body, 0, -1, false);
        // Starts the task on the pool at once. Bukkit's scheduler hands an async task to its pool
        // only from the next main-thread tick.
        async.execute(() -> {
            if (!task.cancelled) {
                task.execute();
            }
            tasks.remove(task);
        });
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile long next;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable body, boolean sync, long period, long next) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.next = next;
        }

        private void execute() {
            try {
                body.run();
            } catch (Throwable failure) {
                host.log("[WARN] Task #" + id + " for " + owner.getName() + " generated an exception",
                    failure);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }
}
