/*
 * Exposes the plugin's login state and services to other plugins by reading and changing the
 * shared collections held by SolroraAuthVelocity. Forced login adds the player, cancels their
 * timeout and reminder tasks and moves them to the target server; forced logout only removes them
 * from the authenticated set.
 */
package me.solrora.peyajauth.api;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.solrora.peyajauth.SolroraAuthVelocity;

/**
 * Concrete implementation of the SolroraAuthVelocityAPI.
 */
public class SolroraAuthVelocityAPIImpl implements SolroraAuthVelocityAPI {

    private final SolroraAuthVelocity plugin;

    public SolroraAuthVelocityAPIImpl(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isAuthenticated(UUID uuid) {
        return plugin.getAuthenticatedPlayers().contains(uuid);
    }

    @Override
    public Set<UUID> getAuthenticatedPlayers() {
        // A read-only view, so it reflects later logins and logouts but rejects changes.
        return Collections.unmodifiableSet(plugin.getAuthenticatedPlayers());
    }

    @Override
    public void forceAuthenticate(Player player) {
        plugin.getAuthenticatedPlayers().add(player.getUniqueId());

        // Cancel timeouts
        ScheduledTask timeout = plugin.getTimeoutTasks().remove(player.getUniqueId());
        if (timeout != null) {
            timeout.cancel();
        }

        // Cancel reminders
        ScheduledTask reminder = plugin.getReminderTasks().remove(player.getUniqueId());
        if (reminder != null) {
            reminder.cancel();
        }

        // Move player to the configured target server if it exists
        plugin.redirectOnSuccess(player);
    }

    @Override
    public void forceDeauthenticate(Player player) {
        plugin.getAuthenticatedPlayers().remove(player.getUniqueId());
    }

    @Override
    public CompletableFuture<Boolean> isRegistered(String username) {
        // Completes true only when the lookup yields a non-null account.
        return plugin.getDatabase().getAccount(username).thenApply(account -> account != null);
    }

    @Override
    public boolean isLimboEnabled() {
        // True once initialization has created the limbo manager, regardless of whether it is
        // currently running.
        return plugin.getEmbeddedLimboManager() != null;
    }
}
