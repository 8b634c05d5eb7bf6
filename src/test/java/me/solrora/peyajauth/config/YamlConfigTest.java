/*
 * Tests YamlConfig's two start paths: a missing file copied from a bundled stream and then read,
 * later edits being read instead of the bundle, and a missing file with no bundle, which stays
 * absent while every getter returns its default.
 */
package me.solrora.peyajauth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigTest {

    /**
     * Each call gives a new unread stream, because Files.copy reads a stream to its end and a used
     * one would copy nothing.
     */
    private static InputStream bundled() {
        return new ByteArrayInputStream("mysql:\n  port: 3306\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aMissingFileIsWrittenFromTheBundleAndAnEditedOneIsReadInstead(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("plugins/peyajauth/database.yml");
        assertEquals(3306, new YamlConfig(file, bundled()).getInt("mysql.port", 0));
        assertEquals("mysql:\n  port: 3306\n", Files.readString(file));

        // The edit gives each getter a value to read; 5000000000 exceeds the int range, so
        // SnakeYAML loads it as a Long, which getLong still reads.
        Files.writeString(file, "mysql:\n  port: 3307\n  host: db\nflag: true\nbig: 5000000000\n");
        YamlConfig edited = new YamlConfig(file, bundled());
        assertEquals(3307, edited.getInt("mysql.port", 0));
        assertEquals("db", edited.getString("mysql.host", "localhost"));
        assertTrue(edited.getBoolean("flag", false));
        assertEquals(5_000_000_000L, edited.getLong("big", 0L));
        assertEquals("localhost", edited.getString("mysql.user", "localhost"));
        // Walking "mysql.host.deeper" reaches the string "db", which is no map, so get returns
        // null and the default 7 comes back.
        assertEquals(7, edited.getInt("mysql.host.deeper", 7));
        // The second load did not copy the bundle over the edited file.
        assertTrue(Files.readString(file).contains("3307"));
    }

    @Test
    void aMissingFileWithNoBundleIsAnEmptyConfigAndIsNotWritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("messages.yml");
        assertEquals("default", new YamlConfig(file, null).getString("any.key", "default"));
        assertFalse(Files.exists(file));
    }
}
