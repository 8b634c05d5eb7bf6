package me.solrora.peyajauth.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.TabCompleteEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;

public class TabCompleteListener {

    private final SolroraAuthVelocity plugin;

    public TabCompleteListener(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onTabComplete(TabCompleteEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Only allow tab completion on commands if authenticated
        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            // Clear suggestions for non-authenticated players to prevent command discovery
            event.getSuggestions().clear();
        }
    }
}
