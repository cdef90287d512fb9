// Stand-in for the Velocity API's ScheduledTask: a handle to a scheduled task.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
