/*
 * Tests the limbo server the plugin runs beside the proxy: after a start it is registered as
 * auth-limbo and listens on its port, and after shutdown it is unregistered and stops listening.
 * Its server.properties must follow the forwarding mode in velocity.toml, and the bundled spawn
 * schematic must be rewritten to the v2 layout on the first start and left alone by later ones.
 */
package me.solrora.peyajauth.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

import me.solrora.peyajauth.ProxyHarness;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.tag.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EmbeddedLimboManagerTest {

    /**
     * Tries a connection up to 200 times, 50 ms apart, about 10 s in all, and returns true as soon
     * as success or refusal matches expected; a refused connect counts as not listening.
     */
    private static boolean listensWithin10s(int port, boolean expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            boolean listening;
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                listening = true;
            } catch (IOException e) {
                listening = false;
            }
            if (listening == expected) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void startRunsAndRegistersTheLimboAndShutdownKillsAndUnregistersIt(@TempDir Path dir) throws Exception {
        // This is not try-with-resources because close is itself a step under test.
        ProxyHarness h = new ProxyHarness(dir);
        int port = h.plugin().getEmbeddedLimboManager().getPort();
        assertTrue(h.proxy.getServer("auth-limbo").isPresent());
        assertTrue(listensWithin10s(port, true));

        h.close();
        assertTrue(h.proxy.getServer("auth-limbo").isEmpty());
        // Waiting for the port to refuse shows shutdown stopped the limbo process, not just its
        // registration.
        assertTrue(listensWithin10s(port, false));
    }

    @ParameterizedTest
    @ValueSource(strings = {"modern", "bungeecord", "none"})
    void serverPropertiesCarryTheProxysForwarding(String mode, @TempDir Path dir) throws Exception {
        // For "none" no velocity.toml is written, and no forwarding key may appear in the
        // properties.
        if (!mode.equals("none")) {
            Files.writeString(dir.resolve("velocity.toml"), "# forwarding\nplayer-info-forwarding-mode = \"" + mode + "\"\n");
        }
        // The secret is written in every mode, but only modern mode may copy it, without its
        // newline, into forwarding-secrets.
        Files.writeString(dir.resolve("forwarding.secret"), "s3cret\n");
        Properties properties = new Properties();
        try (ProxyHarness h = new ProxyHarness(dir);
             Reader reader = Files.newBufferedReader(dir.resolve("plugins/peyajauth/peyajlimboapi/server.properties"))) {
            properties.load(reader);
            assertEquals(String.valueOf(h.plugin().getEmbeddedLimboManager().getPort()), properties.getProperty("server-port"));
        }
        // These checks run after close because the properties were already loaded.
        assertEquals("127.0.0.1", properties.getProperty("server-ip"));
        // A key that belongs to another mode must be absent, so getProperty gives null.
        assertEquals(mode.equals("modern") ? "true" : null, properties.getProperty("velocity-modern"));
        assertEquals(mode.equals("modern") ? "s3cret" : null, properties.getProperty("forwarding-secrets"));
        assertEquals(mode.equals("bungeecord") ? "true" : null, properties.getProperty("bungeecord"));
    }

    @Test
    void theBundledV3SchematicBecomesV2AndAV2OneIsLeftUntouched(@TempDir Path dir) throws Exception {
        Path schem = dir.resolve("plugins/peyajauth/peyajlimboapi/spawn.schem");
        // One start and close is enough to write the schematic.
        new ProxyHarness(dir).close();
        CompoundTag root = (CompoundTag) NBTUtil.read(schem.toFile()).getTag();
        // The root has Palette and BlockData and neither Schematic nor Blocks, the layout this
        // test treats as v2.
        assertTrue(root.containsKey("Palette") && root.containsKey("BlockData"));
        assertFalse(root.containsKey("Schematic") || root.containsKey("Blocks"));

        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(schem, old);
        new ProxyHarness(dir).close();
        // Setting the modified time to 0 and finding it unchanged after another start shows the v2
        // file was not written again.
        assertEquals(old, Files.getLastModifiedTime(schem));
    }
}
