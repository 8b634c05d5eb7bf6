/*
 * Returns an authenticated non-premium player to the unauthenticated state and restarts the login
 * phase. The UUID leaves the authenticated set at once, and then the account is loaded. If the
 * account is found, its session token and expiry are cleared and saved before the player is told
 * and a LOGOUT entry is logged. startAuthPhase then stores a fresh timeout task and a repeating
 * reminder task in the plugin's maps. When captcha is enabled, it also marks a new captcha as
 * pending.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.Random;
import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /logout — immediately invalidates session token, returns to auth mode, notifies, logs action.
 */
public class VelocityLogoutCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityLogoutCommand(SolroraAuthVelocity plugin) {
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

        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You are not authenticated."));
            return;
        }

        // Online-mode players are refused, so only offline-mode players can drop their
        // authenticated state here.
        if (player.isOnlineMode()) {
            player.sendMessage(miniMessage.deserialize("<red>Premium players cannot log out."));
            return;
        }

        // Remove from authenticated set
        plugin.getAuthenticatedPlayers().remove(uuid);

        // Clear session token in DB
        plugin.getDatabase().getAccount(username).thenAccept(account -> {
            if (account != null) {
                // A copy of the account with token null and expiry 0. Every other stored field,
                // including address and last-login time, is kept as loaded.
                PlayerAccount updated = new PlayerAccount(
                        account.username(), account.passwordHash(), account.uuidOffline(),
                        account.uuidPremium(), account.isPremium(), account.ipAddress(),
                        account.lastLogin(), account.firstJoin(),
                        null, 0, // Invalidate session
                        account.email(), account.twoFactorSecret()
                );
                plugin.getDatabase().saveAccount(updated).thenAccept(v -> {
                    player.sendMessage(miniMessage.deserialize("<yellow>You have been logged out. Please log in again."));
                    plugin.getDatabase().logHistory(username, uuid.toString(), player.getRemoteAddress().getAddress().getHostAddress(), "LOGOUT");

                    // Re-init login timeout, reminder, captcha countdowns
                    startAuthPhase(player, true);
                });
            } else {
                // Return to auth phase
                player.sendMessage(miniMessage.deserialize("<yellow>You have been logged out. Please log in again."));
                // No stored account exists, so the reminder will ask for /register instead of
                // /login, and no history entry is written.
                startAuthPhase(player, false);
            }
        });
    }

    /**
     * Must run after the UUID has left the authenticated set, because both tasks test that set and
     * do nothing for an authenticated player. isRegistered only chooses which reminder text is
     * sent.
     */
    private void startAuthPhase(Player player, boolean isRegistered) {
        UUID uuid = player.getUniqueId();
        YamlConfig config = plugin.getConfigManager().getConfig();
        // Defaults to 60 seconds. With no config entry, the player is disconnected one minute
        // later unless they have authenticated by then.
        int timeoutSeconds = config.getInt("login-timeout", 60);

        // Timeout task
        ScheduledTask timeoutTask = plugin.getServer().getScheduler()
                .buildTask(plugin, () -> {
                    if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
                        player.disconnect(miniMessage.deserialize("<red>Authentication timeout."));
                    }
                })
                .delay(Duration.ofSeconds(timeoutSeconds))
                .schedule();
        plugin.getTimeoutTasks().put(uuid, timeoutTask);

        // Reminder task
        ScheduledTask reminderTask = plugin.getServer().getScheduler()
                .buildTask(plugin, () -> {
                    // With no delay set, this starts right away and then repeats every 5 seconds.
                    // A pending captcha takes priority over the login or register prompt and
                    // repeats the stored code.
                    if (plugin.getAuthenticatedPlayers().contains(uuid)) return;
                    if (plugin.getPendingCaptchas().contains(uuid)) {
                        String code = plugin.getCaptchaCodes().get(uuid);
                        player.sendMessage(miniMessage.deserialize("<yellow>Please verify you are human. Type: <gold>/captcha " + code));
                        return;
                    }
                    if (isRegistered) {
                        player.sendMessage(miniMessage.deserialize("<yellow>Please log in using: <gold>/login <password>"));
                    } else {
                        player.sendMessage(miniMessage.deserialize("<yellow>Please register using: <gold>/register <password> <confirmPassword>"));
                    }
                })
                .repeat(Duration.ofSeconds(5))
                .schedule();
        plugin.getReminderTasks().put(uuid, reminderTask);

        // Captcha setup
        boolean captchaEnabled = config.getBoolean("captcha.enabled", false);
        // Captcha is off unless the config enables it. When it is on, the UUID is marked pending
        // and a fresh 5-character code is stored and shown, and /login and /register refuse until
        // it is solved.
        if (captchaEnabled) {
            plugin.getPendingCaptchas().add(uuid);
            String code = generateRandomCode(5);
            plugin.getCaptchaCodes().put(uuid, code);
            player.sendMessage(miniMessage.deserialize("<yellow>Please verify you are human. Type: <gold>/captcha " + code));
        }
    }

    /**
     * Draws each character from 62 letters and digits. nextFloat lies in [0, 1), so the index lies
     * in 0..61; for example, 0.5 × 62 = 31 picks 'f'. A new Random is created on every call.
     */
    private String generateRandomCode(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        while (sb.length() < length) {
            int index = (int) (rnd.nextFloat() * chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
}
