/*
 * Immutable set of database settings that DatabaseManager reads once while building its connection
 * pool.
 */
package me.solrora.peyajauth.database;

public record DbConfig(
    String type,
    String host,
    int port,
    String databaseName,
    String username,
    String password,
    boolean useSsl,
    String sqliteFile,
    int maxPoolSize,
    int minIdle,
    long idleTimeoutMs,
    long maxLifetimeMs,
    long connectionTimeoutMs
) {}
