/*
 * Lets a player clear a pending captcha by typing the code they were given. The shared state is
 * the plugin's pending-captcha set and code map, both keyed by player UUID. The command only works
 * while the UUID is in the set. A correct answer removes the UUID from both, so login and register
 * stop refusing the player.
 */
package me.solrora.peyajauth.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import me.solrora.peyajauth.SolroraAuthVelocity;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * /captcha code command to solve a pending captcha.
 */
public class VelocityCaptchaCommand implements SimpleCommand {

    private final SolroraAuthVelocity plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityCaptchaCommand(SolroraAuthVelocity plugin) {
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

        // Checked before the arguments, so a player with no pending captcha gets this message even
        // when they typed no code.
        if (!plugin.getPendingCaptchas().contains(uuid)) {
            player.sendMessage(miniMessage.deserialize("<red>You do not have a pending captcha."));
            return;
        }

        String[] args = invocation.arguments();
        if (args.length < 1) {
            player.sendMessage(miniMessage.deserialize("<red>Usage: /captcha <code>"));
            return;
        }

        String input = args[0];
        String expected = plugin.getCaptchaCodes().get(uuid);

        // The comparison ignores case, so typing abc12 solves the code AbC12. A code missing from
        // the map counts as a wrong answer instead of throwing.
        if (expected != null && expected.equalsIgnoreCase(input)) {
            plugin.getPendingCaptchas().remove(uuid);
            plugin.getCaptchaCodes().remove(uuid);
            player.sendMessage(miniMessage.deserialize("<green>Captcha solved! You may now register or log in."));
        } else {
            player.sendMessage(miniMessage.deserialize("<red>Incorrect captcha code. Please try again."));
        }
    }
}
