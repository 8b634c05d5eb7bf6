/*
 * Lets a logged-in player replace their password after proving the old one. Arguments and length
 * limits are checked first, and then the account is loaded from the database. Two chained
 * scheduler tasks follow: the first verifies the old password against the stored hash, and the
 * second hashes the new password and saves a rebuilt record, but only on a match. The success
 * message and the CHANGE_PASSWORD history entry wait for that save to complete.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /changepassword oldPass newPass.
 */
public class VelocityChangePasswordCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityChangePasswordCommand(SolroraAuthVelocity plugin) {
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

        // Only UUIDs in the authenticated set may continue, so a player still at the login stage
        // is refused before any argument is read.
        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You must be logged in to change your password."));
            return;
        }

        String[] args = invocation.arguments();
        if (args.length < 2) {
            player.sendMessage(miniMessage.deserialize("<red>Usage: /changepassword <oldPassword> <newPassword>"));
            return;
        }

        String oldPass = args[0];
        String newPass = args[1];

        YamlConfig config = plugin.getConfigManager().getConfig();
        // Limits are inclusive and default to 8 and 64 when absent. With the defaults, a new
        // password of 7 or 65 characters is refused before any database call.
        int minLen = config.getInt("password.minimum-length", 8);
        int maxLen = config.getInt("password.maximum-length", 64);

        if (newPass.length() < minLen || newPass.length() > maxLen) {
            player.sendMessage(miniMessage.deserialize("<red>Password must be between " + minLen + " and " + maxLen + " characters."));
            return;
        }

        player.sendMessage(miniMessage.deserialize("<yellow>Updating password..."));

        plugin.getDatabase().getAccount(username).thenAccept(account -> {
            if (account == null) {
                player.sendMessage(miniMessage.deserialize("<red>Account not found."));
                return;
            }

            plugin.getServer().getScheduler().buildTask(plugin, () -> {
                // The verify result is captured here and handed to the inner task, which does the
                // hashing and saving only when the old password matched.
                boolean matches = plugin.getHasher().verify(oldPass, account.passwordHash());
                plugin.getServer().getScheduler().buildTask(plugin, () -> {
                    if (matches) {
                        String newHash = plugin.getHasher().hash(newPass);
                        // Copies every field of the loaded account except three: the new hash, the
                        // player's current address, and the current time as last login. Session
                        // token, expiry, email and two-factor secret carry over unchanged.
                        PlayerAccount updated = new PlayerAccount(
                                account.username(), newHash, account.uuidOffline(), account.uuidPremium(),
                                account.isPremium(), player.getRemoteAddress().getAddress().getHostAddress(),
                                System.currentTimeMillis(), account.firstJoin(),
                                account.sessionToken(), account.sessionExpiry(),
                                account.email(), account.twoFactorSecret()
                        );
                        // The success message and history log run only after the save completes
                        // normally. If the future fails, the player has seen nothing beyond the
                        // earlier updating line.
                        plugin.getDatabase().saveAccount(updated).thenAccept(v -> {
                            player.sendMessage(miniMessage.deserialize("<green>Password successfully updated!"));
                            plugin.getDatabase().logHistory(username, uuid.toString(),
                                    player.getRemoteAddress().getAddress().getHostAddress(), "CHANGE_PASSWORD");
                        });
                    } else {
                        player.sendMessage(miniMessage.deserialize("<red>Incorrect current password."));
                    }
                }).schedule();
            }).schedule();
        });
    }
}
