/*
 * Checks PasswordHasher for argon2, bcrypt and sha256: each hash starts with its algorithm's
 * prefix and verifies only the right password, and a hasher set to one algorithm still verifies
 * hashes made by the others.
 */
package me.solrora.peyajauth.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PasswordHasherTest {

    private static PasswordHasher hasher(String algorithm) {
        // The numeric arguments stay the same for every test; only the algorithm changes.
        return new PasswordHasher(algorithm, 4096, 2, 1, "id", 4);
    }

    @ParameterizedTest
    @ValueSource(strings = {"argon2", "bcrypt", "sha256"})
    void eachAlgorithmVerifiesItsOwnHashAndRefusesAWrongPassword(String algorithm) {
        PasswordHasher hasher = hasher(algorithm);
        String hash = hasher.hash("secret123");
        assertTrue(hash.startsWith(Map.of("argon2", "$argon2id$", "bcrypt", "$2", "sha256", "$sha256$").get(algorithm)), hash);
        assertTrue(hasher.verify("secret123", hash));
        assertFalse(hasher.verify("secret124", hash));
    }

    @Test
    void aStoredHashOfAnotherAlgorithmThanTheConfiguredOneStillVerifies() {
        PasswordHasher bcrypt = hasher("bcrypt");
        // A bcrypt-configured hasher accepts argon2 and sha256 hashes, so stored hashes keep
        // verifying after the algorithm setting changes.
        assertTrue(bcrypt.verify("secret123", hasher("argon2").hash("secret123")));
        assertTrue(bcrypt.verify("secret123", hasher("sha256").hash("secret123")));
        assertTrue(hasher("argon2").verify("secret123", bcrypt.hash("secret123")));
        // A string with none of the hash prefixes is refused instead of being matched as plain
        // text.
        assertFalse(bcrypt.verify("secret123", "plain-text"));
    }
}
