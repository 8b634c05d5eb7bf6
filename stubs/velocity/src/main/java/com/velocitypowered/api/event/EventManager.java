// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}
