/*
 * Runs one store, read, delete and close sequence on DatabaseManager for sqlite and, through the
 * MariaDB driver, for mysql and mariadb, each of those in its own database peyajauth_test_<type>
 * that is dropped and recreated first. Results are checked through the manager's futures and also
 * by querying the tables directly over a separate JDBC connection. Two managers are opened one
 * after the other on the same config, so the second reads what the first wrote, and the last step
 * checks the history count after close.
 */
package me.solrora.peyajauth.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import me.solrora.peyajauth.model.PlayerAccount;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * DatabaseManager on each type. MySQL and MariaDB both use the MariaDB server that the settings
 * peyajauth.db.host/port/user/password (or PEYAJAUTH_DB_HOST and so on) name, by default
 * 127.0.0.1:3306 as root with no password.
 */
class DatabaseManagerTest {

    private static final Logger LOGGER = Logger.getLogger("DatabaseManagerTest");

    private static String setting(String name, String def) {
        // A system property wins over the environment variable, which in turn wins over the
        // default; setting("port", "3306") reads peyajauth.db.port, else PEYAJAUTH_DB_PORT, else
        // 3306.
        String value = System.getProperty("peyajauth.db." + name, System.getenv("PEYAJAUTH_DB_" + name.toUpperCase()));
        return value != null ? value : def;
    }

    private static final String HOST = setting("host", "127.0.0.1");
    private static final int PORT = Integer.parseInt(setting("port", "3306"));
    private static final String USER = setting("user", "root");
    private static final String PASSWORD = setting("password", "");

    /**
     * Builds an account from the given name, hash, uuid, address and token, with the one time in
     * all three time positions and null or false in the rest.
     */
    private static PlayerAccount account(String name, String hash, String uuid, String ip, long time, String token) {
        return new PlayerAccount(name, hash, uuid, null, false, ip, time, time, token, time, null, null);
    }

    /**
     * For sqlite this opens the auth.db file the manager created in dir; the other types open
     * their own per-type database.
     */
    private static Connection connect(String type, Path dir) throws Exception {
        return "sqlite".equals(type)
                ? DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("auth.db"))
                : DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/peyajauth_test_" + type, USER, PASSWORD);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql", "mariadb"})
    void accountsAndHistoryAreStoredReadAndDeleted(String type, @TempDir Path dir) throws Exception {
        // Dropping the database first means each run starts without tables or rows from an earlier
        // run.
        if (!"sqlite".equals(type)) {
            try (Connection server = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/", USER, PASSWORD);
                 Statement statement = server.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS peyajauth_test_" + type);
                statement.execute("CREATE DATABASE IF NOT EXISTS peyajauth_test_" + type);
            }
        }
        DbConfig config = new DbConfig(type, HOST, PORT, "peyajauth_test_" + type, USER, PASSWORD, false, "auth.db",
                4, 1, 600000L, 1800000L, 5000L);

        DatabaseManager fresh = new DatabaseManager(dir.toFile(), config, LOGGER);
        assertTrue(fresh.insertNewAccount(account("Alice", "hash1", "offline-uuid", "10.0.0.1", 1000L, null)).get());
        // A second insert under the same name returns false and leaves the first row as it was.
        assertFalse(fresh.insertNewAccount(account("Alice", "hash2", "other-uuid", "10.0.0.2", 2000L, null)).get());
        // Closing and opening a new manager shows the rows outlive the manager that wrote them.
        fresh.close();

        DatabaseManager db = new DatabaseManager(dir.toFile(), config, LOGGER);
        // saveAccount on the existing Alice takes the new hash, token and time, but the checks
        // below show her offline uuid and first join stay as inserted: "offline-uuid" and 1000,
        // not "other-uuid" and 3000.
        db.saveAccount(account("Alice", "hash3", "other-uuid", "10.0.0.1", 3000L, "token")).get();
        db.saveAccount(account("Bob", "hash4", "bob-uuid", "10.0.0.9", 4000L, null)).get();
        // "aLICE" finds Alice, so lookups ignore case.
        PlayerAccount alice = db.getAccount("aLICE").get();
        assertEquals(List.of("hash3", "offline-uuid", "token"), List.of(alice.passwordHash(), alice.uuidOffline(), alice.sessionToken()));
        assertEquals(List.of(1000L, 3000L), List.of(alice.firstJoin(), alice.lastLogin()));
        assertEquals(List.of("Alice", "Bob"), db.getAllAccounts().get().stream().map(PlayerAccount::username).sorted().toList());
        assertEquals(1, db.getRegistrationCount("10.0.0.1").get());

        db.logHistory("Alice", "offline-uuid", "10.0.0.1", "LOGIN").get();
        try (Connection c = connect(type, dir);
             ResultSet rs = c.createStatement().executeQuery("SELECT username, action, timestamp > 0 FROM peyajauth_history")) {
            assertTrue(rs.next());
            assertEquals(List.of("Alice", "LOGIN", true), List.of(rs.getString(1), rs.getString(2), rs.getBoolean(3)));
        }

        db.deleteAccount("ALICE").get();
        assertNull(db.getAccount("alice").get());
        // Deleting "ALICE" removes Alice only, leaving Bob.
        assertEquals(1, db.getAllAccounts().get().size());

        // Writes still queued when it closes are made before the pool shuts.
        for (int i = 0; i < 50; i++) {
            // These futures are not waited on, so writes may still be queued when close runs.
            db.logHistory("Bob", "bob-uuid", "10.0.0.9", "LOGIN");
        }
        db.close();
        try (Connection c = connect(type, dir);
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM peyajauth_history")) {
            assertTrue(rs.next());
            // 51 is Alice's one LOGIN row, still there after her account was deleted, plus Bob's
            // 50.
            assertEquals(51, rs.getInt(1));
        }
    }
}
