/*
 * Creates an account for a new offline player and logs them in straight away. Checks run in this
 * order: not already authenticated, no pending captcha, two arguments, matching passwords, and a
 * length within the configured bounds. The database is then asked whether the username exists. A
 * new row is inserted with a fresh hash. Only a successful insert authenticates the player,
 * cancels their timeout and reminder tasks, sends them on and logs REGISTER.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /register password confirmPassword command.
 */
public class VelocityRegisterCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityRegisterCommand(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player)) {
            invocation.source().sendMessage(miniMessage.deserialize("<red>This command can only be executed by players."));
            return;
        }

        Player player = (Player) invocation.source();
        UUID uuid = player.getUniqueId();
        String username = player.getUsername();

        if (plugin.getAuthenticatedPlayers().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You are already authenticated."));
            return;
        }

        if (plugin.getPendingCaptchas().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You must solve the captcha first using /captcha <code>."));
            return;
        }

        String[] args = invocation.arguments();
        if (args.length < 2) {
            player.sendMessage(miniMessage.deserialize("<red>Usage: /register <password> <confirmPassword>"));
            return;
        }

        String password = args[0];
        String confirm = args[1];

        // The comparison is exact and case-sensitive, and it runs before the length check, so a
        // mismatch is reported even when both entries are too short.
        if (!password.equals(confirm)) {
            player.sendMessage(miniMessage.deserialize("<red>Passwords do not match."));
            return;
        }

        YamlConfig config = plugin.getConfigManager().getConfig();
        int minLen = config.getInt("password.minimum-length", 8);
        int maxLen = config.getInt("password.maximum-length", 64);

        // Bounds are inclusive, with defaults of 8 and 64: abcdefgh (8 characters) passes, and a
        // 65-character password fails.
        if (password.length() < minLen || password.length() > maxLen) {
            player.sendMessage(miniMessage.deserialize("<red>Password must be between " + minLen + " and " + maxLen + " characters."));
            return;
        }

        player.sendMessage(miniMessage.deserialize("<yellow>Registering account..."));

        // Check if username is already registered
        plugin.getDatabase().getAccount(username).thenAccept(existing -> {
            // An existing row stops registration before any hashing is done.
            if (existing != null) {
                player.sendMessage(miniMessage.deserialize("<red>This account is already registered. Please login."));
                return;
            }

            // Hash the password
            String hash = plugin.getHasher().hash(password);

            // Offline-mode UUID derived from the username
            String offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();

            // The stored offline UUID is a name-based (version 3) UUID of the prefix
            // OfflinePlayer: plus the exact username. The same name therefore always gives the
            // same value, and a different capitalisation gives a different one. The record has no
            // premium UUID, premium set to false, last-login and first-join both set to now, and
            // no session, email or two-factor secret.
            PlayerAccount newAccount = new PlayerAccount(
                    username, hash, offlineUuid, null, false,
                    player.getRemoteAddress().getAddress().getHostAddress(),
                    System.currentTimeMillis(), System.currentTimeMillis(),
                    null, 0, null, null
            );

            // insertNewAccount reports its outcome as a boolean. The earlier lookup and this
            // insert are separate calls, and a false result is reported to the player as the name
            // being taken.
            plugin.getDatabase().insertNewAccount(newAccount).thenAccept(success -> {
                if (success) {
                    // Register success -> authenticate
                    plugin.getAuthenticatedPlayers().add(uuid);

                    // Cancel timeout and reminder tasks
                    ScheduledTask timeout = plugin.getTimeoutTasks().remove(uuid);
                    // remove returns null when no task was stored for this UUID, hence the null
                    // checks before each cancel.
                    if (timeout != null) timeout.cancel();
                    ScheduledTask reminder = plugin.getReminderTasks().remove(uuid);
                    if (reminder != null) reminder.cancel();

                    player.sendMessage(miniMessage.deserialize("<green>Registration successful! Automatically logged in."));

                    // Send player to backend
                    plugin.redirectOnSuccess(player);

                    // Log registration
                    plugin.getDatabase().logHistory(username, uuid.toString(), player.getRemoteAddress().getAddress().getHostAddress(), "REGISTER");
                } else {
                    player.sendMessage(miniMessage.deserialize("<red>Registration failed. The username is already registered."));
                }
            });
        });
    }
}
