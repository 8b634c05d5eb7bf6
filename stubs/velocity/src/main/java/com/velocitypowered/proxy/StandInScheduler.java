// Stand-in for the Velocity proxy's scheduler: delayed and repeating tasks on its own daemon threads.
package com.velocitypowered.proxy;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class StandInScheduler implements Scheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Velocity-Task-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The plugin argument is ignored and neither argument is null-checked, unlike Velocity's
     * scheduler, which rejects an unregistered plugin and tracks each task under its plugin so
     * that it can be cancelled with it.
     */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delayMs;
            private long repeatMs;

            @Override
            public TaskBuilder delay(Duration delay) {
                delayMs = delay.toMillis();
                return this;
            }

            @Override
            public TaskBuilder repeat(Duration interval) {
                repeatMs = interval.toMillis();
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable guarded = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                };
                ScheduledFuture<?> future = repeatMs > 0
                        ? executor.scheduleAtFixedRate(guarded, delayMs, repeatMs, TimeUnit.MILLISECONDS)
                        : executor.schedule(guarded, delayMs, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
