// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        TaskBuilder delay(Duration delay);

        /** Runs again at this interval, the first time after the delay (at once without one). */
        TaskBuilder repeat(Duration interval);

        ScheduledTask schedule();
    }
}
