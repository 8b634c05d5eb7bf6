// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();

    boolean isOnlineMode();

    /** False once the player has left or been disconnected. */
    boolean isActive();

    void disconnect(Component reason);

    /** Empty until the player has joined a server. */
    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
