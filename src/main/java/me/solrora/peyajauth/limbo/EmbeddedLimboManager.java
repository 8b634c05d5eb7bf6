/*
 * Runs a separate Java limbo server as a child process on a loopback port and registers it with
 * the Velocity proxy under a fixed name. start() copies the bundled jar and a spawn schematic into
 * a working folder, flattens a nested schematic layout, picks a port, and writes server.properties
 * using forwarding settings read from the proxy's own config files. It then launches the process,
 * pipes its warning lines into the proxy log and registers the server. stop() kills the process
 * and unregisters the name; failures inside start() are logged, never thrown.
 */
package me.solrora.peyajauth.limbo;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.Tag;

import org.slf4j.Logger;

/**
 * Solrora Auth Custom Embedded Limbo Manager.
 * Manages spawning, registering, and terminating a limbo server process
 * bundled inside the plugin.
 */
public class EmbeddedLimboManager {

    /**
     * Used to register the limbo server in start() and to look it up and unregister it in stop().
     */
    private final ProxyServer proxy;
    private final Path dataDirectory;
    private final Logger logger;
    /**
     * Set only once start() reaches the launch step and cleared by stop(), so null means no child
     * process is held.
     */
    private Process limboProcess;
    /**
     * Stays 0 until start() picks a port, and keeps its last value after stop().
     */
    private int port;

    /**
     * Same name for registration, unregistration and getServerName(), which the listeners use to
     * look the limbo up.
     */
    private static final String SERVER_NAME = "auth-limbo";

    public EmbeddedLimboManager(ProxyServer proxy, Path dataDirectory, Logger logger) {
        this.proxy = proxy;
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /**
     * Starts the embedded limbo server.
     */
    public void start() {
        try {
            // Every extracted and generated file lives here, and it is also the child's working
            // directory, so relative paths like "limbo.jar" resolve into it.
            Path limboDir = dataDirectory.resolve("peyajlimboapi");
            Files.createDirectories(limboDir);

            Path jarPath = limboDir.resolve("limbo.jar");

            // Extract the bundled limbo.jar
            try (InputStream in = getClass().getResourceAsStream("/limbo.jar")) {
                // Returning here leaves no process started and nothing registered.
                if (in == null) {
                    logger.error("[solroraAuth] Embedded limbo.jar resource was not found in the plugin JAR!");
                    return;
                }
                // Overwritten on every start, so the jar inside the plugin is always the one run.
                Files.copy(in, jarPath, StandardCopyOption.REPLACE_EXISTING);
            }

            // Extract void.schem as spawn.schem if not already present
            Path schemPath = limboDir.resolve("spawn.schem");
            // An existing spawn.schem is kept, so only a missing file is replaced with the bundled
            // void schematic.
            if (!Files.exists(schemPath)) {
                try (InputStream in = getClass().getResourceAsStream("/void.schem")) {
                    if (in != null) {
                        Files.copy(in, schemPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

            // Normalize and convert the schematic structure to the Sponge v2 format
            if (Files.exists(schemPath)) {
                // Any read or write error is only logged, and startup goes on with the file as it
                // is.
                try {
                    File file = schemPath.toFile();
                    NamedTag namedTag = NBTUtil.read(file);
                    Tag<?> tag = namedTag.getTag();
                    if (tag instanceof CompoundTag) {
                        CompoundTag root = (CompoundTag) tag;
                        // Starts as the root itself, so an already flat file passes both checks
                        // unchanged and is not rewritten.
                        CompoundTag schematic = root;
                        boolean modified = false;

                        // 1. Unwrap Sponge v3 nesting
                        if (root.containsKey("Schematic")) {
                            // The compound nested under "Schematic" becomes the document that is
                            // edited and written back.
                            schematic = root.getCompoundTag("Schematic");
                            modified = true;
                        }

                        // 2. Convert Sponge v3 "Blocks" block section back to classic v2 document
                        if (schematic.containsKey("Blocks")) {
                            CompoundTag blocks = schematic.getCompoundTag("Blocks");
                            if (blocks.containsKey("Palette")) {
                                // Example: {Blocks:{Palette:P, Data:D}} becomes {Palette:P,
                                // BlockData:D}; note that "Data" is renamed to "BlockData" while
                                // the other keys keep their names.
                                schematic.put("Palette", blocks.getCompoundTag("Palette"));
                            }
                            if (blocks.containsKey("Data")) {
                                schematic.put("BlockData", blocks.get("Data"));
                            }
                            if (blocks.containsKey("BlockEntities")) {
                                schematic.put("BlockEntities", blocks.get("BlockEntities"));
                            }
                            schematic.remove("Blocks");
                            modified = true;
                        }

                        // 3. Rewrite corrected document if changed
                        if (modified) {
                            // Written with an empty root name and only when a change was made, so
                            // repeated starts leave a flat file alone.
                            NBTUtil.write(new NamedTag("", schematic), file);
                            logger.info("[solroraAuth] Normalized void.schem NBT structure (Sponge v3 -> v2 conversion applied).");
                        }
                    }
                } catch (Exception e) {
                    logger.warn("[solroraAuth] Could not check/normalize void.schem NBT structure: " + e.getMessage());
                }
            }

            // Chosen before the properties file is written because both that file and the proxy
            // registration need the same number.
            port = findFreePort();
            logger.info("[solroraAuth] Starting embedded Limbo server on 127.0.0.1:{}", port);

            // Generate server.properties in limboDir, including the proxy's forwarding settings
            Path propertiesPath = limboDir.resolve("server.properties");
            try (
                BufferedWriter writer = Files.newBufferedWriter(propertiesPath)
            ) {
                // Regenerated on every start; the limbo binds to loopback only, and
                // online-mode=false makes it skip its own session check on connections the proxy
                // forwards.
                writer.write(
                    "server-port=" + port +
                    "\nserver-ip=127.0.0.1" +
                    "\nonline-mode=false" +
                    "\nmax-players=10000" +
                    "\nlevel-dimension=minecraft:the_end" +
                    "\ndefault-gamemode=adventure" +
                    "\nallow-flight=false"
                );

                // Automatically parse Velocity's forwarding configuration
                ForwardingConfig fwd = parseVelocityForwarding();
                // Only "modern" writes the secret and only "bungeecord" enables legacy forwarding;
                // "none" or any other value adds no forwarding lines.
                if ("modern".equals(fwd.mode)) {
                    writer.write("\nvelocity-modern=true");
                    writer.write("\nforwarding-secrets=" + fwd.secret);
                } else if ("bungeecord".equals(fwd.mode)) {
                    writer.write("\nbungeecord=true");
                }
            }

            // Launches the child with the same Java installation that runs the proxy.
            String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

            ProcessBuilder pb = new ProcessBuilder(
                javaPath,
                "-Xms16M", "-Xmx128M",
                "-jar", "limbo.jar"
            );
            pb.directory(limboDir.toFile());
            // Merging stderr into stdout lets one reader thread drain both, so the child cannot
            // stall on a full output pipe.
            pb.redirectErrorStream(true);

            limboProcess = pb.start();

            // Forward error and warning lines of the limbo output to the proxy log
            new Thread(() -> {
                // Every line is read to keep the pipe drained, but only lines containing ERROR,
                // Exception or WARN are logged; the loop ends when the stream closes, such as
                // after destroyForcibly().
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(limboProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("ERROR") || line.contains("Exception") || line.contains("WARN")) {
                            logger.warn("[solroraAuth-Limbo] {}", line);
                        }
                    }
                } catch (IOException ignored) {}
            }, "solroraAuth-Limbo-Output").start();

            // Register the limbo server in Velocity's internal registry
            ServerInfo serverInfo = new ServerInfo(SERVER_NAME, new InetSocketAddress("127.0.0.1", port));
            proxy.registerServer(serverInfo);
            logger.info("[solroraAuth] Registered virtual server '{}' (127.0.0.1:{}) in Velocity.", SERVER_NAME, port);

        } catch (Exception e) {
            // Any failure lands here; if it happens after launch, limboProcess is still set and
            // stop() still kills the child.
            logger.error("[solroraAuth] Failed to start custom embedded Limbo server!", e);
        }
    }

    /**
     * Stops the limbo server process.
     */
    public void stop() {
        // Works whether or not start() succeeded: the kill happens only if a process was started,
        // and unregistration only if the name is currently registered.
        if (limboProcess != null) {
            logger.info("[solroraAuth] Terminating embedded Limbo server process...");
            // No graceful shutdown is attempted; the child is terminated at once.
            limboProcess.destroyForcibly();
            limboProcess = null;
        }
        proxy.getServer(SERVER_NAME).ifPresent(s -> proxy.unregisterServer(s.getServerInfo()));
    }

    public int getPort() {
        return port;
    }

    public String getServerName() {
        return SERVER_NAME;
    }

    private int findFreePort() {
        // Binding to port 0 lets the OS pick a free port, whose number is read before the socket
        // closes; if binding throws, the fixed 25599 is used instead.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25599;
        }
    }

    private static class ForwardingConfig {
        /**
         * These defaults stand when a config file is missing or unreadable, so forwarding stays
         * off.
         */
        String mode = "none";
        String secret = "";
    }

    private ForwardingConfig parseVelocityForwarding() {
        ForwardingConfig cfg = new ForwardingConfig();
        try {
            // 1. Read velocity.toml
            File toml = new File("velocity.toml");
            if (!toml.exists()) {
                // Try parent folder just in case
                toml = dataDirectory.getParent().getParent().resolve("velocity.toml").toFile();
            }

            if (toml.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(toml))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#") || line.isEmpty()) continue;
                        // Matched by prefix; the value after the first '=' loses its quotes and is
                        // lowercased, e.g. player-info-forwarding-mode = "MODERN" gives "modern",
                        // and a later matching line overrides an earlier one.
                        if (line.startsWith("player-info-forwarding-mode")) {
                            String[] parts = line.split("=", 2);
                            if (parts.length > 1) {
                                String val = parts[1].trim().replace("\"", "").replace("'", "");
                                cfg.mode = val.toLowerCase();
                            }
                        }
                    }
                }
            }

            // 2. Read forwarding.secret
            File secretFile = new File("forwarding.secret");
            if (!secretFile.exists()) {
                secretFile = dataDirectory.getParent().getParent().resolve("forwarding.secret").toFile();
            }

            if (secretFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(secretFile))) {
                    // Only the first line is used, trimmed.
                    String secret = reader.readLine();
                    if (secret != null) {
                        cfg.secret = secret.trim();
                    }
                }
            }
        } catch (Exception e) {
            // Whatever was parsed before the error is kept in the returned config.
            logger.warn("[solroraAuth] Could not read forwarding configuration from velocity.toml: " + e.getMessage());
        }
        return cfg;
    }
}
