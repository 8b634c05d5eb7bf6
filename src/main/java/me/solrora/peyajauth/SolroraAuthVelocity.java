/*
 * Boots the authentication gateway on a Velocity proxy and serves as the shared hub for it. On
 * proxy start it loads configuration, builds the database, password hasher and Mojang lookup
 * service from it, then registers listeners, starts the embedded limbo, registers six commands and
 * metrics, and finally creates the public API. On shutdown it stops the limbo and closes the
 * database. Listeners, commands and the API receive this instance and reach the services and the
 * per-player login state through its getters.
 */
package me.solrora.peyajauth;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.solrora.peyajauth.api.SolroraAuthVelocityAPI;
import me.solrora.peyajauth.api.SolroraAuthVelocityAPIImpl;
import me.solrora.peyajauth.command.VelocityCaptchaCommand;
import me.solrora.peyajauth.command.VelocityChangePasswordCommand;
import me.solrora.peyajauth.command.VelocityLoginCommand;
import me.solrora.peyajauth.command.VelocityLogoutCommand;
import me.solrora.peyajauth.command.VelocityPremiumVerifyCommand;
import me.solrora.peyajauth.command.VelocityRegisterCommand;
import me.solrora.peyajauth.config.VelocityConfigManager;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.database.DatabaseManager;
import me.solrora.peyajauth.database.DbConfig;
import me.solrora.peyajauth.limbo.EmbeddedLimboManager;
import me.solrora.peyajauth.listener.InitialServerListener;
import me.solrora.peyajauth.listener.PlayerChatListener;
import me.solrora.peyajauth.listener.PreLoginListener;
import me.solrora.peyajauth.listener.ProxyConnectionListener;
import me.solrora.peyajauth.listener.TabCompleteListener;
import me.solrora.peyajauth.security.PasswordHasher;
import me.solrora.peyajauth.service.MojangService;

import org.bstats.velocity.Metrics;
import org.slf4j.Logger;

@Plugin(
        id = "peyajauth",
        name = "solroraAuth",
        version = "1.6.1",
        description = "Secure authentication gateway for Velocity",
        authors = {"authdev"}
)
public class SolroraAuthVelocity {

    private final ProxyServer server;
    private final Logger slf4jLogger;
    // A java.util.logging logger named solroraAuth, kept beside the injected SLF4J one; it is the
    // logger handed to the config, database and Mojang services, while the limbo manager gets the
    // SLF4J logger.
    private final java.util.logging.Logger logger;
    private final Path dataDirectory;
    private final Injector injector;
    private final Metrics.Factory metricsFactory;

    // These service fields stay null until onProxyInitialization reaches their step, so any getter
    // called earlier returns null.
    private VelocityConfigManager configManager;
    private DatabaseManager database;
    private PasswordHasher hasher;
    private MojangService mojangService;
    private EmbeddedLimboManager embeddedLimboManager;
    private SolroraAuthVelocityAPI api;

    // Per-player login state, shared by reference through the getters below; the concurrent
    // collections let different threads read and change them without extra locking. Entries are
    // keyed by player UUID, except the premium-verification set, which holds strings.
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, ScheduledTask> timeoutTasks = new ConcurrentHashMap<>();
    private final Map<UUID, ScheduledTask> reminderTasks = new ConcurrentHashMap<>();
    private final Set<UUID> pendingCaptchas = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> captchaCodes = new ConcurrentHashMap<>();
    private final Set<String> pendingPremiumVerification = ConcurrentHashMap.newKeySet();

    @Inject
    public SolroraAuthVelocity(ProxyServer server, Logger slf4jLogger, @DataDirectory Path dataDirectory, 
                             Injector injector, Metrics.Factory metricsFactory) {
        this.server = server;
        this.slf4jLogger = slf4jLogger;
        this.logger = java.util.logging.Logger.getLogger("solroraAuth");
        this.dataDirectory = dataDirectory;
        this.injector = injector;
        this.metricsFactory = metricsFactory;
    }

    // Order matters: the config manager must exist before later steps read database, security or
    // premium settings from it, and the API is assigned last, so getAPI returns null until this
    // whole method has run.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        slf4jLogger.info("Starting solroraAuth Authentication Gateway on Velocity...");

        // 1. Initialize Velocity Config Manager
        this.configManager = new VelocityConfigManager(dataDirectory, logger);

        // 2. Initialize database
        YamlConfig dbConfig = configManager.getDatabase();
        // Maps database settings to DbConfig, falling back to SQLite in auth.db and to MySQL
        // defaults when keys are absent; pool times are in milliseconds, e.g. 600000 is ten
        // minutes idle and 1800000 is thirty minutes of lifetime.
        DbConfig mappedDbConfig = new DbConfig(
                dbConfig.getString("type", "sqlite"),
                dbConfig.getString("mysql.host", "localhost"),
                dbConfig.getInt("mysql.port", 3306),
                dbConfig.getString("mysql.database", "peyajauth"),
                dbConfig.getString("mysql.username", "root"),
                dbConfig.getString("mysql.password", ""),
                dbConfig.getBoolean("mysql.use-ssl", false),
                dbConfig.getString("sqlite.file", "auth.db"),
                dbConfig.getInt("pool.max-size", 10),
                dbConfig.getInt("pool.min-idle", 2),
                dbConfig.getLong("pool.idle-timeout-ms", 600000L),
                dbConfig.getLong("pool.max-lifetime-ms", 1800000L),
                dbConfig.getLong("pool.connection-timeout-ms", 30000L)
        );
        this.database = new DatabaseManager(dataDirectory.toFile(), mappedDbConfig, logger);

        // 3. Initialize PasswordHasher
        YamlConfig config = configManager.getConfig();
        String algo = config.getString("security.algorithm", "argon2");
        String type = config.getString("security.argon2.type", "id");
        int mem = config.getInt("security.argon2.memory", 65536);
        int iter = config.getInt("security.argon2.iterations", 2);
        int parallel = config.getInt("security.argon2.parallelism", 2);
        int rounds = config.getInt("security.bcrypt.rounds", 10);
        // The constructor takes the argon2 type after parallelism and the bcrypt rounds last, an
        // order that differs from the reads above.
        this.hasher = new PasswordHasher(algo, mem, iter, parallel, type, rounds);

        // 4. Initialize Premium Mojang Verification Service
        YamlConfig premiumConfig = configManager.getPremium();
        // A missing or unparseable expiration falls back to 24 hours, i.e. 24 * 60 * 60 * 1000 =
        // 86,400,000 ms.
        long cacheExpiry = parseDuration(premiumConfig.getString("cache.expiration", "24h"), 24 * 60 * 60 * 1000L);
        this.mojangService = new MojangService(cacheExpiry, logger);

        // 5. Register Velocity Listeners
        server.getEventManager().register(this, new PreLoginListener(this));
        server.getEventManager().register(this, new ProxyConnectionListener(this));
        server.getEventManager().register(this, new PlayerChatListener(this));
        server.getEventManager().register(this, new TabCompleteListener(this));
        server.getEventManager().register(this, new InitialServerListener(this));

        // 6. Initialize Custom Embedded Virtual Limbo World
        logger.info("[solroraAuth] Initializing custom embedded virtual Limbo void world...");
        this.embeddedLimboManager = new EmbeddedLimboManager(server, dataDirectory, slf4jLogger);
        this.embeddedLimboManager.start();

        // 7. Register Velocity Commands
        CommandManager commandManager = server.getCommandManager();
        commandManager.register(commandManager.metaBuilder("register").build(), new VelocityRegisterCommand(this));
        commandManager.register(commandManager.metaBuilder("login").build(), new VelocityLoginCommand(this));
        commandManager.register(commandManager.metaBuilder("captcha").build(), new VelocityCaptchaCommand(this));
        commandManager.register(commandManager.metaBuilder("changepassword").build(), new VelocityChangePasswordCommand(this));
        commandManager.register(commandManager.metaBuilder("logout").build(), new VelocityLogoutCommand(this));
        commandManager.register(commandManager.metaBuilder("premiumverify").build(), new VelocityPremiumVerifyCommand(this));

        // 8. Initialize bStats metrics
        try {
            // A metrics failure is only logged as a warning, so startup still goes on to create
            // the API.
            metricsFactory.make(this, 32544);
            slf4jLogger.info("Initialized bStats metrics for Velocity.");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to initialize bStats metrics", e);
        }
        
        // 9. Setup Public API
        this.api = new SolroraAuthVelocityAPIImpl(this);
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The null checks cover a shutdown that follows an initialization which stopped before
        // these fields were assigned.
        if (embeddedLimboManager != null) {
            embeddedLimboManager.stop();
        }
        slf4jLogger.info("Shutting down solroraAuth database pools...");
        if (database != null) {
            database.close();
        }
    }

    // --- Getter Accessor API ---

    public ProxyServer getServer() {
        return server;
    }

    public Logger getSlf4jLogger() {
        return slf4jLogger;
    }

    public java.util.logging.Logger getLogger() {
        return logger;
    }

    public VelocityConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    public PasswordHasher getHasher() {
        return hasher;
    }

    public MojangService getMojangService() {
        return mojangService;
    }

    // Returns the live set, not a copy; callers that add or remove entries change who is treated
    // as logged in.
    public Set<UUID> getAuthenticatedPlayers() {
        return authenticatedPlayers;
    }

    public Map<UUID, ScheduledTask> getTimeoutTasks() {
        return timeoutTasks;
    }

    public Map<UUID, ScheduledTask> getReminderTasks() {
        return reminderTasks;
    }

    public Set<UUID> getPendingCaptchas() {
        return pendingCaptchas;
    }

    public Map<UUID, String> getCaptchaCodes() {
        return captchaCodes;
    }

    public Set<String> getPendingPremiumVerification() {
        return pendingPremiumVerification;
    }

    // Converts a duration such as 30s, 15m, 24h or 7d (unit case-insensitive) to milliseconds;
    // null, empty or any string that fails to parse yields defaultMs instead of throwing.
    private long parseDuration(String durationStr, long defaultMs) {
        if (durationStr == null || durationStr.isEmpty()) return defaultMs;
        try {
            char last = durationStr.charAt(durationStr.length() - 1);
            // A unitless value has no unit to drop; the default branch parses the full string.
            long num = Character.isDigit(last) ? 0 : Long.parseLong(durationStr.substring(0, durationStr.length() - 1));
            // Trace: 24h gives num 24 and 24 * 3,600,000 = 86,400,000; 90 has no unit, so default
            // parses it as 90 seconds, 90,000; 5x parses 5, but default then fails on 5x and the
            // catch returns defaultMs.
            return switch (Character.toLowerCase(last)) {
                case 'd' -> num * 24 * 60 * 60 * 1000L;
                case 'h' -> num * 60 * 60 * 1000L;
                case 'm' -> num * 60 * 1000L;
                case 's' -> num * 1000L;
                default -> Long.parseLong(durationStr) * 1000L;
            };
        } catch (Exception e) {
            return defaultMs;
        }
    }

    public void redirectOnSuccess(Player player) {
        YamlConfig config = getConfigManager().getConfig();
        String targetServerName = config.getString("proxy.success-target-server", "lobby");
        // If no server with that name is registered, the Optional is empty and the player is not
        // moved; the connection result is neither awaited nor checked.
        this.server.getServer(targetServerName).ifPresent(targetServer -> {
            player.createConnectionRequest(targetServer).fireAndForget();
        });
    }

    public EmbeddedLimboManager getEmbeddedLimboManager() {
        return embeddedLimboManager;
    }

    public SolroraAuthVelocityAPI getAPI() {
        return api;
    }
}
