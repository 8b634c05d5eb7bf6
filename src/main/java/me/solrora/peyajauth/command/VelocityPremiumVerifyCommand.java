/*
 * Starts premium verification for a player whose username has no stored account. The lowercased
 * username is added to the plugin's pending-premium set, and the player is disconnected with a
 * message asking them to rejoin. Players who are already authenticated, or whose username already
 * has an account, get a message instead and stay connected.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import me.solrora.peyajauth.SolroraAuthVelocity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /premiumverify command to start premium login flow.
 */
public class VelocityPremiumVerifyCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityPremiumVerifyCommand(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player)) {
            invocation.source().sendMessage(miniMessage.deserialize("<red>This command can only be executed by players."));
            return;
        }
        Player player = (Player) invocation.source();
        // The username is read here in its original case, but the pending set receives it
        // lowercased, so Steve is stored as steve and only a lowercase lookup matches it.
        String username = player.getUsername();

        // Only the authenticated set is checked, so a pending captcha does not stop this command.
        if (plugin.getAuthenticatedPlayers().contains(player.getUniqueId())) {
            player.sendMessage(miniMessage.deserialize("<red>You are already authenticated."));
            return;
        }

        // Load account from DB to see if it exists
        plugin.getDatabase().getAccount(username).thenAccept(account -> {
            // An existing account means the password path applies, so the player is sent to /login
            // and nothing is added to the pending set.
            if (account != null) {
                player.sendMessage(miniMessage.deserialize("<red>You already have an account. Please use /login <password> instead."));
                // Returning here leaves the player connected; only the path with no account
                // reaches the disconnect below.
                return;
            }

            // Register as pending premium verification
            plugin.getPendingPremiumVerification().add(username.toLowerCase());

            // Kick the player with instructions to rejoin
            player.disconnect(
                    Component.text()
                            .append(Component.text("Premium Verification", NamedTextColor.GOLD))
                            .append(Component.newline())
                            .append(Component.newline())
                            .append(Component.text("Please rejoin the server to verify your", NamedTextColor.WHITE))
                            .append(Component.newline())
                            .append(Component.text("premium Mojang/Microsoft account.", NamedTextColor.WHITE))
                            .append(Component.newline())
                            .append(Component.newline())
                            .append(Component.text("If verification fails, you will be kicked.", NamedTextColor.GRAY))
                            .append(Component.newline())
                            .append(Component.text("In that case, rejoin and click ", NamedTextColor.GRAY))
                            .append(Component.text("NO", NamedTextColor.RED))
                            .append(Component.text(" to register with a password.", NamedTextColor.GRAY))
                            .build()
            );
        });
    }
}
