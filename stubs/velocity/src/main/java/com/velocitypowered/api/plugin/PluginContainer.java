// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
