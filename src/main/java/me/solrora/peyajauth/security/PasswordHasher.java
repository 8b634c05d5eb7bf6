/*
 * Hashes and checks player passwords with bcrypt, Argon2 or salted SHA-256. The constructor builds
 * one bcrypt and one Argon2 function from configuration, putting defaults in place of out-of-range
 * values. hash writes with the configured algorithm, while verify picks the scheme from the stored
 * hash's prefix, so hashes made under another algorithm setting still check. The SHA-256 form is
 * "$sha256$", then the Base64 salt, "$" and the Base64 digest.
 */
package me.solrora.peyajauth.security;

import com.password4j.Argon2Function;
import com.password4j.BcryptFunction;
import com.password4j.Hash;
import com.password4j.Password;
import com.password4j.types.Argon2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordHasher {
    private final String algorithm;
    private final BcryptFunction bcrypt;
    private final Argon2Function argon2;

    public PasswordHasher(String algorithm, int memory, int iterations, int parallelism, String typeStr, int logRounds) {
        this.algorithm = algorithm.toLowerCase();

        // Any type string other than "i" or "d", null included, selects Argon2id.
        Argon2 type = Argon2.ID;
        if ("i".equalsIgnoreCase(typeStr)) {
            type = Argon2.I;
        } else if ("d".equalsIgnoreCase(typeStr)) {
            type = Argon2.D;
        }

        // Zero or negative settings fall back to memory 4096, iterations 2 and parallelism 1.
        int m = memory <= 0 ? 4096 : memory;
        int t = iterations <= 0 ? 2 : iterations;
        int p = parallelism <= 0 ? 1 : parallelism;
        // The bcrypt cost must lie in 4..31, so 3 or 32 becomes 10.
        int rounds = (logRounds >= 4 && logRounds <= 31) ? logRounds : 10;

        this.bcrypt = BcryptFunction.getInstance(rounds);
        this.argon2 = Argon2Function.getInstance(m, t, p, 32, type);
    }

    /**
     * Only "bcrypt" or "sha256", compared after lowercasing in the constructor, select those
     * schemes; any other value, such as "argon2" or a typo, uses Argon2.
     */
    public String hash(String plaintext) {
        if ("bcrypt".equals(algorithm)) {
            Hash hash = Password.hash(plaintext).with(bcrypt);
            return hash.getResult();
        } else if ("sha256".equals(algorithm)) {
            return hashSHA256(plaintext);
        } else {
            Hash hash = Password.hash(plaintext).with(argon2);
            return hash.getResult();
        }
    }

    public boolean verify(String plaintext, String storedHash) {
        if (storedHash == null || storedHash.isEmpty()) {
            return false;
        }

        try {
            if (storedHash.startsWith("$argon2")) {
                return Password.check(plaintext, storedHash).with(argon2);
            } else if (storedHash.startsWith("$2")) {
                return Password.check(plaintext, storedHash).with(bcrypt);
            } else if (storedHash.startsWith("$sha256$")) {
                return verifySHA256(plaintext, storedHash);
            }
        } catch (Exception e) {
            // Parse or library errors are logged and count as a mismatch instead of propagating.
            Logger.getLogger("solroraAuth").log(Level.SEVERE, "Error verifying password hash", e);
        }
        return false;
    }

    private String hashSHA256(String plaintext) {
        try {
            // Each call draws a fresh 16-byte salt, so equal passwords give different strings.
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = Base64.getEncoder().encodeToString(saltBytes);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(saltBytes);
            byte[] hashBytes = digest.digest(plaintext.getBytes(StandardCharsets.UTF_8));
            String hash = Base64.getEncoder().encodeToString(hashBytes);
            return "$sha256$" + salt + "$" + hash;
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 algorithm not found", e);
        }
    }

    private boolean verifySHA256(String plaintext, String storedHash) {
        try {
            // Splitting "$sha256$S$H" on "$" yields ["", "sha256", "S", "H"], which puts the salt
            // at index 2 and the digest at index 3.
            String[] parts = storedHash.split("\\$");
            if (parts.length < 4) return false;
            String salt = parts[2];
            String hash = parts[3];

            byte[] saltBytes = Base64.getDecoder().decode(salt);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(saltBytes);
            byte[] hashBytes = digest.digest(plaintext.getBytes(StandardCharsets.UTF_8));
            String expectedHash = Base64.getEncoder().encodeToString(hashBytes);

            // MessageDigest.isEqual compares the stored and recomputed Base64 digests in constant
            // time.
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), expectedHash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Bad Base64 or any other error is treated as a mismatch.
            return false;
        }
    }
}
