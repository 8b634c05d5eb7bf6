// Stand-in for a player connected to the Velocity proxy, played from the console.
package com.velocitypowered.proxy;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class StandInPlayer implements Player {

    private final StandInProxy proxy;
    private final String username;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private final boolean onlineMode;
    private final AtomicBoolean active = new AtomicBoolean(true);
    volatile RegisteredServer currentServer;

    StandInPlayer(StandInProxy proxy, String username, UUID uniqueId, InetSocketAddress remoteAddress, boolean onlineMode) {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = uniqueId;
        this.remoteAddress = remoteAddress;
        this.onlineMode = onlineMode;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public boolean isActive() {
        return active.get();
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print("[" + username + "] " + StandInProxy.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        // Prints only the two texts and ignores the title's fade and stay times, which a real
        // client would honour.
        proxy.print("[" + username + "] title: " + StandInProxy.plain(title.title()) + " | " + StandInProxy.plain(title.subtitle()));
    }

    @Override
    public void disconnect(Component reason) {
        leave(reason);
    }

    /** Ends the connection once; a null reason is the client leaving by itself. */
    void leave(Component reason) {
        if (active.compareAndSet(true, false)) {
            if (reason != null) {
                proxy.print("[" + username + "] disconnected: " + StandInProxy.plain(reason));
            }
            proxy.removePlayer(this);
            proxy.fire(new DisconnectEvent(this));
        }
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        RegisteredServer server = currentServer;
        return server == null ? Optional.empty() : Optional.of(() -> server);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        // The request connects on the calling thread, firing its events before fireAndForget
        // returns, whereas Velocity's returns at once and connects in the background.
        return () -> proxy.connect(this, server);
    }
}
