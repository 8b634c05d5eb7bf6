/*
 * Logs in a returning player by checking the given password against the stored hash. Gate checks
 * run first: not already authenticated, no pending captcha, and a password given. The account is
 * then loaded, one scheduler task runs the hash check, and a second task handles its outcome. On a
 * match, the UUID joins the authenticated set, the timeout and reminder tasks are cancelled and
 * dropped from their maps, the player is sent on, and LOGIN is logged. A mismatch only reports the
 * error and logs FAILED_LOGIN.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /login password command.
 */
public class VelocityLoginCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityLoginCommand(SolroraAuthVelocity plugin) {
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

        // A pending captcha blocks login until /captcha removes the UUID from that set.
        if (plugin.getPendingCaptchas().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You must solve the captcha first using /captcha <code>."));
            return;
        }

        String[] args = invocation.arguments();
        if (args.length < 1) {
            player.sendMessage(miniMessage.deserialize("<red>Usage: /login <password>"));
            return;
        }

        String password = args[0];
        player.sendMessage(miniMessage.deserialize("<yellow>Logging in..."));

        plugin.getDatabase().getAccount(username).thenAccept(account -> {
            // No row exists for this username, so the player is pointed to /register and no hash
            // check is scheduled.
            if (account == null) {
                player.sendMessage(miniMessage.deserialize("<red>You are not registered! Type /register to create an account."));
                return;
            }

            // Verify password in a scheduled task
            plugin.getServer().getScheduler().buildTask(plugin, () -> {
                boolean matches = plugin.getHasher().verify(password, account.passwordHash());
                
                // Handle the result in a further scheduled task
                plugin.getServer().getScheduler().buildTask(plugin, () -> {
                    if (matches) {
                        // Success
                        plugin.getAuthenticatedPlayers().add(uuid);

                        // Cancel timeout and reminder tasks
                        ScheduledTask timeout = plugin.getTimeoutTasks().remove(uuid);
                        // remove hands back the stored task, or null when none exists for this
                        // UUID, so each cancel is guarded and the map entry is cleared at the same
                        // time.
                        if (timeout != null) timeout.cancel();
                        ScheduledTask reminder = plugin.getReminderTasks().remove(uuid);
                        if (reminder != null) reminder.cancel();

                        player.sendMessage(miniMessage.deserialize("<green>Login successful! Welcome back."));

                        // Send player to backend
                        plugin.redirectOnSuccess(player);

                        // Log login
                        plugin.getDatabase().logHistory(username, uuid.toString(), player.getRemoteAddress().getAddress().getHostAddress(), "LOGIN");

                        // Save active session token to database if enabled
                        YamlConfig config = plugin.getConfigManager().getConfig();
                        // Session saving is on when the key is missing from the config.
                        boolean sessionEnabled = config.getBoolean("session.enabled", true);
                        if (sessionEnabled) {
                            // The session length is fixed at 30 × 60 × 1000 = 1,800,000 ms after
                            // the current time and is not read from the config.
                            long durationMs = 30 * 60 * 1000L; // 30 mins
                            long expiry = System.currentTimeMillis() + durationMs;
                            // Keeps the stored hash and the identity fields. Records the current
                            // address and time, a new random UUID string as session token, and the
                            // computed expiry. The save is fired without waiting for its result.
                            PlayerAccount updated = new PlayerAccount(
                                    account.username(), account.passwordHash(), account.uuidOffline(),
                                    account.uuidPremium(), account.isPremium(), player.getRemoteAddress().getAddress().getHostAddress(),
                                    System.currentTimeMillis(), account.firstJoin(),
                                    UUID.randomUUID().toString(), expiry,
                                    account.email(), account.twoFactorSecret()
                            );
                            plugin.getDatabase().saveAccount(updated);
                        }

                    } else {
                        // A wrong password leaves the player unauthenticated with the timeout and
                        // reminder tasks still running, so another /login attempt can follow.
                        player.sendMessage(miniMessage.deserialize("<red>Incorrect password."));
                        plugin.getDatabase().logHistory(username, uuid.toString(), player.getRemoteAddress().getAddress().getHostAddress(), "FAILED_LOGIN");
                    }
                }).schedule();
            }).schedule();
        });
    }
}
