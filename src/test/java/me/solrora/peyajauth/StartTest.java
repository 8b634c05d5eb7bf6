/*
 * Checks what one plugin start leaves behind: database.yml and premium.yml written with their
 * bundled defaults, the two peyajauth SQLite tables, and six commands that each answer a console
 * sender with the players-only reply.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startWritesTheConfigsCreatesTheTablesAndRegistersTheSixCommands(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            Path data = dir.resolve("plugins/peyajauth");
            assertTrue(Files.readString(data.resolve("database.yml")).contains("type: sqlite"));
            assertTrue(Files.readString(data.resolve("premium.yml")).contains("expiration: 24h"));
            // ORDER BY name gives the table list a fixed order to compare.
            assertEquals(List.of("peyajauth_history", "peyajauth_users"),
                    h.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'peyajauth%' ORDER BY name"));
            for (String command : List.of("register", "login", "captcha", "changepassword", "logout", "premiumverify")) {
                h.run(command + " x").await("[console] This command can only be executed by players.");
            }
            // An unknown name gets the proxy's own reply, which shows the players-only replies
            // above came from the plugin's commands.
            h.run("nosuch").await("[console] Unknown command");
        }
    }
}
