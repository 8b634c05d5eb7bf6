// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent {

    private final Player player;
    private ChatResult result = new ChatResult(true);

    public PlayerChatEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ChatResult getResult() {
        return result;
    }

    public void setResult(ChatResult result) {
        this.result = result;
    }

    public static final class ChatResult {

        private final boolean allowed;

        private ChatResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ChatResult denied() {
            return new ChatResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
