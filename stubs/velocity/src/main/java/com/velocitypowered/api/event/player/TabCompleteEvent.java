// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

import java.util.List;

public final class TabCompleteEvent {

    private final Player player;
    private final List<String> suggestions;

    public TabCompleteEvent(Player player, List<String> suggestions) {
        this.player = player;
        this.suggestions = suggestions;
    }

    public Player getPlayer() {
        return player;
    }

    /** Mutable: what remains in it is offered to the player. */
    public List<String> getSuggestions() {
        return suggestions;
    }
}
