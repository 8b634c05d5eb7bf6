/*
 * Denies chat and most commands from players not in the plugin's authenticated set, telling them
 * why. Chat is blocked outright, while commands whose first word is login, register, captcha or
 * premiumverify still run so the player can authenticate.
 */
package me.solrora.peyajauth.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Solrora Auth Security Listener.
 * Blocks unauthenticated players from chatting or executing commands.
 */
public class PlayerChatListener {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public PlayerChatListener(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            player.sendMessage(miniMessage.deserialize("<red>You must authenticate before using the chat."));
        }
    }

    @Subscribe
    public void onCommandExecution(CommandExecuteEvent event) {
        // Only players are checked; console and any other command source pass through.
        if (!(event.getCommandSource() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getCommandSource();
        UUID uuid = player.getUniqueId();

        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            // Example: "  LOGIN secret" becomes "login secret", and the first space-separated word
            // "login" is the label.
            String commandLine = event.getCommand().toLowerCase().trim();
            String label = commandLine.split(" ")[0];

            // Allow internal authentication commands to pass
            if (label.equals("login") || label.equals("register") || label.equals("captcha") || label.equals("premiumverify")) {
                return;
            }

            // Every other command from an unauthenticated player is denied before it runs.
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            player.sendMessage(miniMessage.deserialize("<red>You must authenticate before executing commands."));
        }
    }
}
