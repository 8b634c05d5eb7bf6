// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event;

/** Work a handler returns; the proxy runs it and waits for it before the event goes on. */
public final class EventTask {

    private final Runnable work;

    private EventTask(Runnable work) {
        this.work = work;
    }

    public static EventTask async(Runnable work) {
        return new EventTask(work);
    }

    public void execute() {
        work.run();
    }
}
