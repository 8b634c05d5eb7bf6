package me.solrora.peyajauth.api;

import com.velocitypowered.api.proxy.Player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Public Proxy-side API interface for solroraAuth on the Velocity proxy.
 */
public interface SolroraAuthVelocityAPI {

    /**
     * Checks if the specified UUID is currently authenticated.
     * @param uuid The player UUID to check.
     * @return True if authorized, false otherwise.
     */
    boolean isAuthenticated(UUID uuid);

    /**
     * Fetches an unmodifiable set of all currently authorized player UUIDs.
     * @return An unmodifiable Set of authorized player UUIDs.
     */
    Set<UUID> getAuthenticatedPlayers();

    /**
     * Forcibly authorizes a player bypassing standard login sequence steps.
     * @param player The player to authorize.
     */
    void forceAuthenticate(Player player);

    /**
     * Forcibly revokes authentication clearance from a player.
     * @param player The player to revoke.
     */
    void forceDeauthenticate(Player player);

    /**
     * Checks asynchronously if a player is registered in the solroraAuth database.
     * @param username The player username to check.
     * @return CompletableFuture containing true if registered, false otherwise.
     */
    CompletableFuture<Boolean> isRegistered(String username);

    /**
     * Checks if the embedded Limbo manager is present.
     * @return True if Limbo is enabled.
     */
    boolean isLimboEnabled();
}
