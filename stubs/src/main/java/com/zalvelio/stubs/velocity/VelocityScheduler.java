// Stand-in for the Velocity proxy's scheduler: runs plug-in tasks on a ScheduledExecutorService.
package com.zalvelio.stubs.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.zalvelio.stubs.ProxyExecutor;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Tasks from every plugin share one ProxyExecutor of four daemon threads, and each Duration is cut
 * to whole milliseconds, so a repeat under 1 ms becomes 0 and the task then runs only once.
 */
final class VelocityScheduler implements Scheduler {

    private final VelocityHost host;
    private final ProxyExecutor executor = new ProxyExecutor("velocity-scheduler");

    VelocityScheduler(VelocityHost host) {
        this.host = host;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        host.checkPlugin(plugin);
        return new Builder(Objects.requireNonNull(runnable, "runnable"));
    }

    void shutdown() {
        executor.shutdown();
    }

    private final class Builder implements TaskBuilder {

        private final Runnable runnable;
        private long delayMillis;
        private long repeatMillis;

        Builder(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public TaskBuilder delay(Duration duration) {
            delayMillis = duration.toMillis();
            return this;
        }

        @Override
        public TaskBuilder repeat(Duration duration) {
            repeatMillis = duration.toMillis();
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            // A task that throws is logged and, if repeating, keeps its schedule.
            Runnable guarded = () -> {
                try {
                    runnable.run();
                } catch (Throwable failure) {
                    host.log().error("A scheduled task threw", failure);
                }
            };
            Future<?> future = executor.schedule(guarded, delayMillis, repeatMillis, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    }
}
