// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
