/*
 * Loads five YAML files (main settings, messages, database, premium and permissions) from the data
 * directory and exposes each through a getter. The constructor loads them at once. Each file is
 * built from its path in the data directory plus the classpath resource with the same name.
 */
package me.solrora.peyajauth.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VelocityConfigManager {

    private final Path dataDirectory;
    private final Logger logger;

    private YamlConfig config;
    private YamlConfig messages;
    private YamlConfig database;
    private YamlConfig premium;
    private YamlConfig permissions;

    public VelocityConfigManager(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;

        reloadConfigs();
    }

    /**
     * Files load in a fixed order, and one IOException stops the rest. If database.yml fails,
     * config and messages hold new instances, while the later three keep their previous values
     * (null on the first load). The error is logged, not rethrown.
     */
    public void reloadConfigs() {
        try {
            config = loadConfig("config.yml");
            messages = loadConfig("messages.yml");
            database = loadConfig("database.yml");
            premium = loadConfig("premium.yml");
            permissions = loadConfig("permissions.yml");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to load configuration files!", e);
        }
    }

    private YamlConfig loadConfig(String fileName) throws IOException {
        Path file = dataDirectory.resolve(fileName);
        // The stream is the bundled copy at the classpath root, such as /messages.yml, and it is
        // null when no such resource exists. Try-with-resources closes it once the YamlConfig
        // constructor returns.
        try (InputStream in = getClass().getResourceAsStream("/" + fileName)) {
            return new YamlConfig(file, in);
        }
    }

    public YamlConfig getConfig() {
        return config;
    }

    public YamlConfig getMessages() {
        return messages;
    }

    public YamlConfig getDatabase() {
        return database;
    }

    public YamlConfig getPremium() {
        return premium;
    }

    public YamlConfig getPermissions() {
        return permissions;
    }
}
