/*
 * Sends each joining player who is not in the plugin's authenticated set to the embedded limbo
 * server, looked up in the proxy by the name the limbo manager reports. Authenticated players, and
 * all players when no manager exists, keep whatever initial server Velocity chose.
 */
package me.solrora.peyajauth.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;

/**
 * Solrora Auth Initial Server Choice Listener.
 * Sends unauthenticated players directly to the embedded Limbo server.
 */
public class InitialServerListener {

    private final SolroraAuthVelocity plugin;

    public InitialServerListener(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPlayerChooseInitialServer(PlayerChooseInitialServerEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Authenticated players keep Velocity's standard initial server; others go to limbo
        if (plugin.getAuthenticatedPlayers().contains(uuid)) {
            return;
        }

        // Without a manager, the event is left untouched and the player goes to the default
        // server.
        if (plugin.getEmbeddedLimboManager() != null) {
            String limboServerName = plugin.getEmbeddedLimboManager().getServerName();
            Optional<RegisteredServer> registeredLimbo = plugin.getServer().getServer(limboServerName);
            
            // If start() failed before registering, the name is missing, so a warning is logged
            // and the default choice stands.
            if (registeredLimbo.isPresent()) {
                event.setInitialServer(registeredLimbo.get());
            } else {
                plugin.getSlf4jLogger().warn("[solroraAuth] Embedded limbo server '{}' was not found in Velocity register!", limboServerName);
            }
        }
    }
}
