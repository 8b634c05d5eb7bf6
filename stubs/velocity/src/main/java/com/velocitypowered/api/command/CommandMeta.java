// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    interface Builder {

        CommandMeta build();
    }
}
