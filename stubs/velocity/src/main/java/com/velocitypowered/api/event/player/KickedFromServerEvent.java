// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {

    private final Player player;
    private final Component kickReason;
    private ServerKickResult result;

    /** A null result leaves the proxy's own fallback in place. */
    public KickedFromServerEvent(Player player, Component kickReason, ServerKickResult result) {
        this.player = player;
        this.kickReason = kickReason;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(kickReason);
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult {
    }

    public static final class DisconnectPlayer implements ServerKickResult {

        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }

        public Component getReasonComponent() {
            return reason;
        }
    }
}
