// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
