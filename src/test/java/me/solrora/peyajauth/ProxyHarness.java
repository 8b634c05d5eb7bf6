package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.velocitypowered.proxy.StandInPlayer;
import com.velocitypowered.proxy.StandInProxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugin started by the stand-in proxy as Velocity starts it, in a server folder of the test's
 * own, with the proxy's output lines collected for the test to wait on.
 */
public final class ProxyHarness implements AutoCloseable {

    /** Short timeouts and a fast hash, so the jobs run in seconds. */
    static final String CONFIG = "security:\n  algorithm: bcrypt\n  bcrypt:\n    rounds: 4\nlogin-timeout: 30\n";

    public final Path dir;
    public final StandInProxy proxy;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int cursor;

    /** files: name and content pairs written to plugins/peyajauth first; config.yml defaults to CONFIG. */
    public ProxyHarness(Path dir, String... files) throws IOException {
        this.dir = dir;
        Path data = dir.resolve("plugins/peyajauth");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), CONFIG);
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(data.resolve(files[i]), files[i + 1]);
        }
        proxy = new StandInProxy(dir, lines::add);
        proxy.loadPlugins(getClass().getClassLoader());
    }

    public SolroraAuthVelocity plugin() {
        return (SolroraAuthVelocity) proxy.plugin("peyajauth");
    }

    StandInPlayer player(String name) {
        return proxy.player(name);
    }

    /** Runs console lines one after another; awaits then look at what they and later lines show. */
    ProxyHarness run(String... consoleLines) throws IOException {
        cursor = lines.size();
        for (String line : consoleLines) {
            proxy.console(line);
        }
        return this;
    }

    /** Waits up to 10 s for a line since the last run that contains text; returns it. */
    String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (int i = cursor; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    return lines.get(i);
                }
            }
            Thread.sleep(20);
        }
        return fail("No line with \"" + text + "\" since line " + cursor + " of " + lines);
    }

    /** Asserts that no line since the last run contains text, waiting ms first. */
    void assertNone(String text, long ms) throws InterruptedException {
        Thread.sleep(ms);
        assertFalse(lines.subList(cursor, lines.size()).stream().anyMatch(l -> l.contains(text)), () -> text + " in " + lines);
    }

    /** Waits up to 10 s for a query on the SQLite database to give these first columns. */
    void awaitRows(String sql, String... expected) throws SQLException, InterruptedException {
        for (int i = 0; i < 500 && !query(sql).equals(List.of(expected)); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(expected), query(sql));
    }

    /** The first column of each row a query on the SQLite database gives. */
    List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/peyajauth/auth.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Override
    public void close() {
        proxy.shutdown();
    }
}
