// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerPreConnectEvent {

    private final Player player;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer target) {
        this.player = player;
        this.result = ServerResult.allowed(target);
    }

    public Player getPlayer() {
        return player;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    /** The server the player goes to; none when denied. */
    public static final class ServerResult {

        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(server);
        }

        public static ServerResult denied() {
            return new ServerResult(null);
        }

        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(server);
        }
    }
}
