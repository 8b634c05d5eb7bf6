// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
