// Stand-in for the Velocity API's Scheduler: runs plug-in tasks later or repeatedly.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    /** Sets up one task. */
    interface TaskBuilder {

        TaskBuilder delay(Duration duration);

        TaskBuilder repeat(Duration duration);

        ScheduledTask schedule();
    }
}
