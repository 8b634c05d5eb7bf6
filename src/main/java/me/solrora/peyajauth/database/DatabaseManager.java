/*
 * Stores player accounts and an action history in SQLite, MySQL or MariaDB through a HikariCP
 * pool. The constructor builds the pool from a DbConfig and then creates or upgrades the two
 * tables. After that, every public query method runs on a four-thread executor and returns a
 * CompletableFuture. SQL errors are logged inside the task and become a neutral result (null,
 * false, 0, an empty or partial list, or plain completion) rather than a failed future. The
 * dialect that initPool settles in type decides which SQL variants later methods use, and close
 * stops the executor before closing the pool.
 */
package me.solrora.peyajauth.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.solrora.peyajauth.model.PlayerAccount;

public class DatabaseManager {

    /**
     * Assigned only at the end of initPool, so it stays null if the HikariConfig setup throws
     * first; close checks for that.
     */
    private HikariDataSource dataSource;
    private final Logger logger;
    /**
     * Shared by every public query method. Its four threads cap concurrent database work at four
     * tasks, whatever maxPoolSize allows.
     */
    private final ExecutorService dbExecutor;
    /**
     * After initPool it holds exactly "mysql", "mariadb" or "sqlite". Other methods compare it to
     * "sqlite" to choose SQLite syntax or the MySQL-style syntax that both server types share.
     */
    private String type; // "sqlite", "mysql", "mariadb"

    public DatabaseManager(File dataFolder, DbConfig dbConfig, Logger logger) {
        this.logger = logger;
        // Daemon threads keep pending database work from holding the JVM open, and all four
        // threads share one name.
        this.dbExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName("solroraAuth-DB-Worker");
            thread.setDaemon(true);
            return thread;
        });

        // A failure here is only logged, so the object is still constructed. If the pool cannot be
        // built, table creation is skipped.
        try {
            initPool(dataFolder, dbConfig);
            createTables();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize database connection pool!", e);
        }
    }

    private void initPool(File dataFolder, DbConfig dbConfig) {
        // Lowercasing makes "MySQL" select the mysql branch, and a null type defaults to SQLite.
        this.type = dbConfig.type() != null ? dbConfig.type().toLowerCase() : "sqlite";

        HikariConfig config = new HikariConfig();
        // Pool sizes and timeouts are taken straight from DbConfig, with no defaults applied,
        // unlike the string settings below.
        config.setMaximumPoolSize(dbConfig.maxPoolSize());
        config.setMinimumIdle(dbConfig.minIdle());
        config.setIdleTimeout(dbConfig.idleTimeoutMs());
        config.setMaxLifetime(dbConfig.maxLifetimeMs());
        config.setConnectionTimeout(dbConfig.connectionTimeoutMs());

        switch (type) {
            case "mysql":
                config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                config.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s?useSSL=%b",
                    dbConfig.host() != null ? dbConfig.host() : "localhost",
                    dbConfig.port(),
                    dbConfig.databaseName() != null ? dbConfig.databaseName() : "peyajauth",
                    dbConfig.useSsl()));
                config.setUsername(dbConfig.username() != null ? dbConfig.username() : "root");
                config.setPassword(dbConfig.password() != null ? dbConfig.password() : "");
                break;
            case "mariadb":
                config.setDriverClassName("org.mariadb.jdbc.Driver");
                config.setJdbcUrl(String.format("jdbc:mariadb://%s:%d/%s?useSSL=%b",
                    dbConfig.host() != null ? dbConfig.host() : "localhost",
                    dbConfig.port(),
                    dbConfig.databaseName() != null ? dbConfig.databaseName() : "peyajauth",
                    dbConfig.useSsl()));
                config.setUsername(dbConfig.username() != null ? dbConfig.username() : "root");
                config.setPassword(dbConfig.password() != null ? dbConfig.password() : "");
                break;
            case "sqlite":
            // Any unrecognised type, such as "postgres", ends up here and is rewritten to
            // "sqlite", so later dialect checks match the driver actually in use.
            default:
                this.type = "sqlite";
                config.setDriverClassName("org.sqlite.JDBC");
                // The database file sits under dataFolder, so a null sqliteFile gives
                // dataFolder/auth.db. The absolute path keeps the URL independent of the working
                // directory.
                File dbFile = new File(dataFolder, dbConfig.sqliteFile() != null ? dbConfig.sqliteFile() : "auth.db");
                config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                config.setUsername("");
                config.setPassword("");
                // These settings reach the SQLite driver as connection properties. Write-ahead
                // journaling lets readers proceed while one connection writes, which suits several
                // pooled connections.
                config.addDataSourceProperty("journal_mode", "WAL");
                config.addDataSourceProperty("synchronous", "NORMAL");
                break;
        }

        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Runs once from the constructor. Every statement either uses IF NOT EXISTS or has its failure
     * ignored, so running it against an existing database leaves the data in place.
     */
    private void createTables() {
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            boolean isSqlite = "sqlite".equals(type);

            // Both schemas hold the same columns and differ only in types, for example INTEGER
            // versus TINYINT for is_premium and AUTOINCREMENT versus AUTO_INCREMENT for the
            // history id.
            String usersTable = isSqlite
                ? "CREATE TABLE IF NOT EXISTS peyajauth_users (" +
                    "username TEXT PRIMARY KEY, " +
                    "password_hash TEXT, " +
                    "uuid_offline TEXT, " +
                    "uuid_premium TEXT, " +
                    "is_premium INTEGER, " +
                    "ip_address TEXT, " +
                    "last_login INTEGER, " +
                    "first_join INTEGER, " +
                    "session_token TEXT, " +
                    "session_expiry INTEGER, " +
                    "email TEXT, " +
                    "two_factor_secret TEXT)"
                : "CREATE TABLE IF NOT EXISTS peyajauth_users (" +
                    "username VARCHAR(64) PRIMARY KEY, " +
                    "password_hash VARCHAR(255), " +
                    "uuid_offline VARCHAR(36), " +
                    "uuid_premium VARCHAR(36), " +
                    "is_premium TINYINT, " +
                    "ip_address VARCHAR(45), " +
                    "last_login BIGINT, " +
                    "first_join BIGINT, " +
                    "session_token VARCHAR(255), " +
                    "session_expiry BIGINT, " +
                    "email VARCHAR(255), " +
                    "two_factor_secret VARCHAR(32))";

            String historyTable = isSqlite
                ? "CREATE TABLE IF NOT EXISTS peyajauth_history (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "username TEXT, " +
                    "uuid TEXT, " +
                    "ip_address TEXT, " +
                    "action TEXT, " +
                    "timestamp INTEGER)"
                : "CREATE TABLE IF NOT EXISTS peyajauth_history (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "username VARCHAR(64), " +
                    "uuid VARCHAR(36), " +
                    "ip_address VARCHAR(45), " +
                    "action VARCHAR(32), " +
                    "timestamp BIGINT)";

            // The users table is created first, then history. CREATE TABLE IF NOT EXISTS leaves an
            // existing table's columns as they are, which is why the newer columns are added
            // separately below.
            stmt.execute(usersTable);
            stmt.execute(historyTable);

            // Add the email/2FA columns to existing tables that lack them; failures mean they already exist
            if (isSqlite) {
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN email TEXT");
                } catch (SQLException ignored) {
                }
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN two_factor_secret TEXT");
                } catch (SQLException ignored) {
                }
            } else {
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN email VARCHAR(255)");
                } catch (SQLException ignored) {
                }
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN two_factor_secret VARCHAR(32)");
                } catch (SQLException ignored) {
                }
            }

            // The index backs the ip_address lookup in getRegistrationCount. Any error creating it
            // is ignored, so startup continues without it.
            try {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_users_ip ON peyajauth_users (ip_address)");
            } catch (SQLException ignored) {
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to create database tables!", e);
        }
    }

    /**
     * Matches usernames case-insensitively by lowercasing both sides, so "Steve" finds a row
     * stored as "steve". The future completes with null both when no row matches and when the
     * query fails.
     */
    public CompletableFuture<PlayerAccount> getAccount(String username) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT * FROM peyajauth_users WHERE LOWER(username) = ?";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, username.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getLong returns 0 for SQL NULL, so a missing session_expiry or
                        // last_login reads as 0. getBoolean maps the stored 0 or 1 of is_premium
                        // to false or true.
                        return new PlayerAccount(
                            rs.getString("username"),
                            rs.getString("password_hash"),
                            rs.getString("uuid_offline"),
                            rs.getString("uuid_premium"),
                            rs.getBoolean("is_premium"),
                            rs.getString("ip_address"),
                            rs.getLong("last_login"),
                            rs.getLong("first_join"),
                            rs.getString("session_token"),
                            rs.getLong("session_expiry"),
                            rs.getString("email"),
                            rs.getString("two_factor_secret")
                        );
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error loading account for " + username, e);
            }
            return null;
        }, dbExecutor);
    }

    /**
     * Upserts on the username primary key. A new name inserts all twelve columns, while an
     * existing one updates every column except username, uuid_offline and first_join, which keep
     * their stored values.
     */
    public CompletableFuture<Void> saveAccount(PlayerAccount account) {
        return CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                           "ON CONFLICT(username) DO UPDATE SET password_hash = excluded.password_hash, uuid_premium = excluded.uuid_premium, is_premium = excluded.is_premium, ip_address = excluded.ip_address, last_login = excluded.last_login, session_token = excluded.session_token, session_expiry = excluded.session_expiry, email = excluded.email, two_factor_secret = excluded.two_factor_secret";

            // Both server types take the ON DUPLICATE KEY form with VALUES(), while SQLite uses ON
            // CONFLICT with excluded instead.
            if (!"sqlite".equals(type)) {
                query = "INSERT INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE password_hash = VALUES(password_hash), uuid_premium = VALUES(uuid_premium), is_premium = VALUES(is_premium), ip_address = VALUES(ip_address), last_login = VALUES(last_login), session_token = VALUES(session_token), session_expiry = VALUES(session_expiry), email = VALUES(email), two_factor_secret = VALUES(two_factor_secret)";
            }

            // The conflict test uses the primary key's own comparison, not the LOWER() matching of
            // getAccount and deleteAccount. The parameter order must follow the column list, which
            // both query variants share.
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, account.username());
                ps.setString(2, account.passwordHash());
                ps.setString(3, account.uuidOffline());
                ps.setString(4, account.uuidPremium());
                // is_premium is bound as 1 or 0, so the same call fits both the SQLite INTEGER and
                // the server TINYINT column.
                ps.setInt(5, account.isPremium() ? 1 : 0);
                ps.setString(6, account.ipAddress());
                ps.setLong(7, account.lastLogin());
                ps.setLong(8, account.firstJoin());
                ps.setString(9, account.sessionToken());
                ps.setLong(10, account.sessionExpiry());
                ps.setString(11, account.email());
                ps.setString(12, account.twoFactorSecret());
                ps.executeUpdate();
            } catch (SQLException e) {
                // A failed save is only logged, and the returned future still completes normally.
                logger.log(Level.SEVERE, "Error saving account for " + account.username(), e);
            }
        }, dbExecutor);
    }

    /**
     * Inserts a new account ONLY if it does not already exist.
     * This prevents double registration race conditions.
     * @param account The account to insert.
     * @return A CompletableFuture that returns true if inserted successfully, false if it already existed or the insert failed.
     */
    public CompletableFuture<Boolean> insertNewAccount(PlayerAccount account) {
        return CompletableFuture.supplyAsync(() -> {
            String query;
            // Both forms skip the row, instead of raising an error, when the username key already
            // exists. Two concurrent registrations for one name therefore insert at most one row.
            if ("sqlite".equals(type)) {
                query = "INSERT OR IGNORE INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            } else {
                query = "INSERT IGNORE INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            }

            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, account.username());
                ps.setString(2, account.passwordHash());
                ps.setString(3, account.uuidOffline());
                ps.setString(4, account.uuidPremium());
                ps.setInt(5, account.isPremium() ? 1 : 0);
                ps.setString(6, account.ipAddress());
                ps.setLong(7, account.lastLogin());
                ps.setLong(8, account.firstJoin());
                ps.setString(9, account.sessionToken());
                ps.setLong(10, account.sessionExpiry());
                ps.setString(11, account.email());
                ps.setString(12, account.twoFactorSecret());
                
                // executeUpdate reports 1 for an inserted row and 0 for a skipped one.
                int rows = ps.executeUpdate();
                return rows > 0; // true if inserted, false if already existed
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error inserting new account for " + account.username(), e);
                return false;
            }
        }, dbExecutor);
    }

    /**
     * Case-insensitive like getAccount. A name with no matching row deletes nothing and raises no
     * error.
     */
    public CompletableFuture<Void> deleteAccount(String username) {
        return CompletableFuture.runAsync(() -> {
            String query = "DELETE FROM peyajauth_users WHERE LOWER(username) = ?";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, username.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error deleting account for " + username, e);
            }
        }, dbExecutor);
    }

    public CompletableFuture<Void> logHistory(String username, String uuid, String ip, String action) {
        return CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO peyajauth_history (username, uuid, ip_address, action, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, username);
                ps.setString(2, uuid);
                ps.setString(3, ip);
                ps.setString(4, action);
                // The timestamp is taken when a worker runs the insert, not when logHistory is
                // called, so an entry queued behind other tasks is stamped later.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error logging history for " + username, e);
            }
        }, dbExecutor);
    }

    /**
     * Loads every row with no paging. Rows are added as they are read, so an error partway through
     * completes the future with the accounts read so far. An empty table gives an empty list.
     */
    public CompletableFuture<List<PlayerAccount>> getAllAccounts() {
        return CompletableFuture.supplyAsync(() -> {
            List<PlayerAccount> accounts = new ArrayList<>();
            String query = "SELECT * FROM peyajauth_users";
            try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    accounts.add(new PlayerAccount(
                        rs.getString("username"),
                        rs.getString("password_hash"),
                        rs.getString("uuid_offline"),
                        rs.getString("uuid_premium"),
                        rs.getBoolean("is_premium"),
                        rs.getString("ip_address"),
                        rs.getLong("last_login"),
                        rs.getLong("first_join"),
                        rs.getString("session_token"),
                        rs.getLong("session_expiry"),
                        rs.getString("email"),
                        rs.getString("two_factor_secret")
                    ));
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error loading all accounts", e);
            }
            return accounts;
        }, dbExecutor);
    }

    /**
     * Counts rows whose ip_address equals ip exactly. A null ip compares as SQL NULL and matches
     * nothing, so the result is 0, and a query error also gives 0.
     */
    public CompletableFuture<Integer> getRegistrationCount(String ip) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT COUNT(*) FROM peyajauth_users WHERE ip_address = ?";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, ip);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error counting registrations for IP " + ip, e);
            }
            return 0;
        }, dbExecutor);
    }

    /**
     * The executor is shut down before the pool is closed, so queued tasks still get a connection
     * while it waits for them.
     */
    public void close() {
        dbExecutor.shutdown();
        try {
            // Waits up to 10 seconds for queued tasks. After that, shutdownNow interrupts running
            // workers and drops tasks still queued, which then never run.
            if (!dbExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("Database executor did not terminate gracefully, forcing shutdown...");
                dbExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interruption while waiting also forces shutdown, and the interrupt flag is
            // restored for the caller.
            dbExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // dataSource is null when pool setup failed, hence the check.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
