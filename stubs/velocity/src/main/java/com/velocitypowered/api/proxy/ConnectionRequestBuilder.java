// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {

    /** Connects the player, going through ServerPreConnectEvent, without reporting the outcome. */
    void fireAndForget();
}
