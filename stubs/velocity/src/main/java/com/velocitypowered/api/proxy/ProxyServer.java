// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    PluginManager getPluginManager();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();

    /** Looks the name up ignoring case. */
    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    RegisteredServer registerServer(ServerInfo info);

    void unregisterServer(ServerInfo info);

    int getPlayerCount();
}
