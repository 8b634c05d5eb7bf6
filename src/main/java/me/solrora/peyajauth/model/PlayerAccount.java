/*
 * Immutable account record for one player: credentials, offline and premium identities, login
 * times, a session token with expiry, and optional email and two-factor secret.
 */
package me.solrora.peyajauth.model;

import java.util.UUID;

public record PlayerAccount(
    String username,
    String passwordHash,
    String uuidOffline,
    String uuidPremium,
    boolean isPremium,
    String ipAddress,
    long lastLogin,
    long firstJoin,
    String sessionToken,
    long sessionExpiry,
    String email,
    String twoFactorSecret
) {
    /**
     * Null stays null, but a malformed string makes UUID.fromString throw.
     */
    public UUID getOfflineUuid() {
        return uuidOffline != null ? UUID.fromString(uuidOffline) : null;
    }

    public UUID getPremiumUuid() {
        return uuidPremium != null ? UUID.fromString(uuidPremium) : null;
    }
}
