package me.solrora.peyajauth.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * One YAML file. A missing file is first written from the bundled defaults, when there are any;
 * without them the config is empty and nothing is written. Keys are dotted paths into nested
 * sections, such as "mysql.host", and an absent key gives the caller's default.
 */
public class YamlConfig {

    private final Map<?, ?> root;

    public YamlConfig(Path file, InputStream bundledDefaults) throws IOException {
        if (Files.notExists(file) && bundledDefaults != null) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.copy(bundledDefaults, file);
        }
        Object loaded = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                loaded = new Yaml().load(reader);
            }
        }
        this.root = loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
    }

    private Object get(String key) {
        Object node = root;
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    public String getString(String key, String def) {
        Object value = get(key);
        return value != null ? value.toString() : def;
    }

    public int getInt(String key, int def) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String key, long def) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
