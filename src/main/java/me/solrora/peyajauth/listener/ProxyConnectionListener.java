/*
 * Gates proxy players behind authentication by reacting to Velocity connection events and reading
 * and writing per-player state held on the plugin: the authenticated UUID set, pending captchas,
 * captcha codes, and the timeout and reminder task maps. On post-login, online-mode players are
 * marked authenticated at once, get a premium account if none exists, and are redirected.
 * Offline-mode players either resume an unexpired session from the same IP or enter an auth phase
 * with a kick timer, repeating reminders and an optional captcha. Pre-connect routing confines
 * unauthenticated players to the limbo server, where a delayed prompt asks them to log in or
 * choose premium. Disconnect clears all of that player's state and cancels their tasks.
 */
package me.solrora.peyajauth.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.config.YamlConfig;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

public class ProxyConnectionListener {

    /**
     * Every handler here reads and writes the same sets and maps through this reference, so a UUID
     * added in one event is visible to the others.
     */
    private final SolroraAuthVelocity plugin;
    /**
     * One parser instance is reused for every tag string sent to players.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ProxyConnectionListener(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String username = player.getUsername();
        // The textual host address is later compared with the stored address by exact string
        // equality, so session resume only works when both are written in the same form.
        String ip = player.getRemoteAddress().getAddress().getHostAddress();

        // The UUID is added to the authenticated set before the asynchronous account lookup, so
        // the redirect and the pre-connect routing treat the player as authenticated without
        // waiting on the database.
        if (player.isOnlineMode()) {
            // Premium login already verified by the proxy
            plugin.getAuthenticatedPlayers().add(uuid);
            // The lookup completes asynchronously and the redirect below does not wait for it, so
            // the welcome or registration message may reach the player after the redirect has
            // begun.
            plugin.getDatabase().getAccount(username).thenAccept(acc -> {
                // A missing account becomes a premium record that stores both the name-based UUID
                // that offline mode derives from "OfflinePlayer:" plus the name and the real
                // online UUID.
                if (acc == null) {
                    // Register as premium account automatically
                    PlayerAccount newAcc = new PlayerAccount(
                            username,
                            null,
                            UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString(),
                            uuid.toString(),
                            true, // Premium account
                            ip,
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            null,
                            0L,
                            null,
                            null
                    );
                    plugin.getDatabase().insertNewAccount(newAcc);
                    player.sendMessage(miniMessage.deserialize("<green>✔ Premium account verified and registered! You will be auto-logged in on future joins."));
                    plugin.getDatabase().logHistory(username, uuid.toString(), ip, "PREMIUM_REGISTER");
                } else {
                    player.sendMessage(miniMessage.deserialize("<green>Welcome back, premium player! Automatically logged in."));
                }
            });
            
            // Instantly redirect to the target server!
            plugin.redirectOnSuccess(player);
            // Returning here keeps premium players out of the session check and the auth phase, so
            // no timeout or reminder task is ever scheduled for them.
            return;
        }

        // Offline mode player
        plugin.getDatabase().getAccount(username).thenAccept(account -> {
            if (account != null) {
                // Check sessions if enabled
                long now = System.currentTimeMillis();
                boolean sessionEnabled = plugin.getConfigManager().getConfig().getBoolean("session.enabled", true);
                // All four conditions must hold: sessions enabled (default true), player still
                // connected, the same IP string, and an expiry strictly after now in milliseconds.
                // For example, an expiry equal to now fails, while one a second ahead resumes.
                if (sessionEnabled && player.isActive() && account.ipAddress().equals(ip) && account.sessionExpiry() > now) {
                    plugin.getAuthenticatedPlayers().add(uuid);
                    player.sendMessage(miniMessage.deserialize("<green>Session resumed! Automatically logged in."));
                    // Returning skips startAuthPhase, so a resumed session leaves no entries in
                    // the timeout or reminder task maps.
                    plugin.redirectOnSuccess(player);
                    return;
                }
                
                // Player already registered but must log in
                startAuthPhase(player, true);
            } else {
                // New cracked player, start authentication / registration prompt
                startAuthPhase(player, false);
            }
        }).exceptionally(ex -> {
            // On a lookup failure the player is treated as unregistered, so the reminders show the
            // premium choice rather than the login prompt.
            plugin.getLogger().log(Level.SEVERE, "Failed to load account during join: " + username, ex);
            startAuthPhase(player, false);
            return null;
        });
    }

    /**
     * Sends the premium question with clickable YES and NO buttons that run /premiumverify and
     * /register, padded with blank lines, plus a title that fades in over 300 ms, stays 3 s and
     * fades out over 300 ms. It is only reached from onServerConnected, for a player with no
     * stored account.
     */
    private void sendPremiumPrompt(Player player) {
        // Build chat message components
        Component question = Component.text("Do you own a ", NamedTextColor.WHITE)
                .append(Component.text("premium", NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" (Mojang/Microsoft) account?", NamedTextColor.WHITE));

        // Yes button
        Component yesButton = Component.text(" ▶ YES ", NamedTextColor.WHITE)
                .decorate(TextDecoration.BOLD)
                .color(NamedTextColor.GREEN)
                .hoverEvent(HoverEvent.showText(Component.text("Click to verify your premium account.\nYou will be kicked and must rejoin.", NamedTextColor.GREEN)))
                .clickEvent(ClickEvent.runCommand("/premiumverify"));

        // No button
        Component noButton = Component.text(" ▶ NO ", NamedTextColor.WHITE)
                .decorate(TextDecoration.BOLD)
                .color(NamedTextColor.RED)
                .hoverEvent(HoverEvent.showText(Component.text("Click to register as a cracked player.\nYou will be prompted to set a password.", NamedTextColor.RED)))
                .clickEvent(ClickEvent.runCommand("/register"));

        // The leading and middle runs of spaces only position the two buttons on one chat line.
        Component buttons = Component.text("       ")
                .append(yesButton)
                .append(Component.text("     ", NamedTextColor.DARK_GRAY))
                .append(noButton);

        Component note = Component.text("If premium, you'll be kicked once to verify.", NamedTextColor.GRAY, TextDecoration.ITALIC);

        player.sendMessage(Component.empty());
        player.sendMessage(question);
        player.sendMessage(Component.empty());
        player.sendMessage(buttons);
        player.sendMessage(Component.empty());
        player.sendMessage(note);
        player.sendMessage(Component.empty());

        // Show title as well
        Title.Times titleTimes = Title.Times.of(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(300));
        player.showTitle(Title.title(
                miniMessage.deserialize("<gold><b>peyajAuth</b></gold>"),
                miniMessage.deserialize("<yellow>Are you premium? Choose <green>YES</green> or <red>NO</red> in chat</yellow>"),
                titleTimes
        ));
    }

    /**
     * Schedules a one-shot kick timer and a repeating reminder, both keyed by UUID in the plugin's
     * maps so onDisconnect can cancel them. isRegistered only decides whether reminders ask for
     * /login or for the premium choice.
     */
    private void startAuthPhase(Player player, boolean isRegistered) {
        // A player who left before the account loaded was already cleaned up on disconnect
        if (!player.isActive()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        YamlConfig config = plugin.getConfigManager().getConfig();
        // The timeout is read in seconds, defaulting to 60 when the key is absent.
        int timeoutSeconds = config.getInt("login-timeout", 60);

        // Timeout timer
        ScheduledTask timeoutTask = plugin.getServer().getScheduler().buildTask(plugin, () -> {
            // Authentication is checked when the timer fires, not when it is scheduled, so a
            // player who logged in meanwhile stays connected.
            if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
                player.disconnect(miniMessage.deserialize("<red>Authentication timeout."));
            }
        }).delay(Duration.ofSeconds(timeoutSeconds)).schedule();
        plugin.getTimeoutTasks().put(uuid, timeoutTask);

        // Reminder messages every 10 seconds
        Title.Times titleTimes = Title.Times.of(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(300));
        // Runs every 10 seconds for the life of the connection and does nothing once the UUID is
        // authenticated. A pending captcha takes priority over the login or premium reminder.
        ScheduledTask reminderTask = plugin.getServer().getScheduler().buildTask(plugin, () -> {
            if (plugin.getAuthenticatedPlayers().contains(uuid)) {
                return;
            }
            // The captcha reminder shows as long as the UUID stays in the pending set, whatever
            // isRegistered says.
            if (plugin.getPendingCaptchas().contains(uuid)) {
                String code = plugin.getCaptchaCodes().get(uuid);
                player.sendMessage(miniMessage.deserialize("<yellow>Please verify you are human. Type: <gold>/captcha " + code));
                player.showTitle(Title.title(
                        miniMessage.deserialize("<red><b>CAPTCHA</b></red>"),
                        miniMessage.deserialize("<yellow>Type <gold>/captcha " + code + "</gold> in chat</yellow>"),
                        titleTimes
                ));
            } else if (isRegistered) {
                player.sendMessage(miniMessage.deserialize("<yellow>Please log in using: <gold>/login <password>"));
                player.showTitle(Title.title(
                        miniMessage.deserialize("<gold><b>peyajAuth</b></gold>"),
                        miniMessage.deserialize("<yellow>Please log in using <gold>/login <password></gold></yellow>"),
                        titleTimes
                ));
            } else {
                // Remind of the premium choice
                player.showTitle(Title.title(
                        miniMessage.deserialize("<gold><b>peyajAuth</b></gold>"),
                        miniMessage.deserialize("<yellow>Are you premium? Choose <green>YES</green> or <red>NO</red> in chat</yellow>"),
                        titleTimes
                ));
            }
        }).repeat(Duration.ofSeconds(10)).schedule();
        // Storing the task lets onDisconnect cancel it; nothing in this method stops it otherwise.
        plugin.getReminderTasks().put(uuid, reminderTask);

        // Captcha verification if enabled
        boolean captchaEnabled = config.getBoolean("captcha.enabled", false);
        // Captcha is off unless enabled in config. When on, the pending marker and the code are
        // both stored under the UUID, so the reminder task can find the code.
        if (captchaEnabled) {
            plugin.getPendingCaptchas().add(uuid);
            // Five characters drawn from the 62-symbol alphabet below.
            String code = generateRandomCode(5);
            plugin.getCaptchaCodes().put(uuid, code);

            // Show captcha prompt after 1.5 seconds delay
            plugin.getServer().getScheduler().buildTask(plugin, () -> {
                // The state is checked again after the 1.5 s delay, because the player may have
                // left or authenticated in that time.
                if (player.isActive() && !plugin.getAuthenticatedPlayers().contains(uuid)) {
                    player.sendMessage(miniMessage.deserialize("<yellow>Please verify you are human. Type: <gold>/captcha " + code));
                    player.showTitle(Title.title(
                            miniMessage.deserialize("<red><b>CAPTCHA</b></red>"),
                            miniMessage.deserialize("<yellow>Type <gold>/captcha " + code + "</gold> in chat</yellow>"),
                            titleTimes
                    ));
                }
            }).delay(Duration.ofMillis(1500)).schedule();
        }
    }

    /**
     * Clears every per-player entry this listener creates, so the next join starts over from
     * onPostLogin unless a session resumes.
     */
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.getAuthenticatedPlayers().remove(uuid);
        plugin.getPendingCaptchas().remove(uuid);
        plugin.getCaptchaCodes().remove(uuid);

        // Cancel scheduled jobs
        ScheduledTask timeout = plugin.getTimeoutTasks().remove(uuid);
        if (timeout != null) {
            timeout.cancel();
        }
        ScheduledTask reminder = plugin.getReminderTasks().remove(uuid);
        if (reminder != null) {
            reminder.cancel();
        }
    }

    // Lock player inside limbo until authenticated
    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            // A result with no server maps to an empty name, which is then handled like any other
            // non-limbo target.
            String targetServer = event.getResult().getServer().map(s -> s.getServerInfo().getName()).orElse("");
            // The same fallback is computed in onServerConnected, so both handlers agree on which
            // server counts as limbo.
            String limboName = plugin.getEmbeddedLimboManager() != null ? plugin.getEmbeddedLimboManager().getServerName() : "auth-limbo";
            
            if (!targetServer.equals(limboName)) {
                // A player already on a server, such as limbo, is refused the switch. An initial
                // connection with no current server is rerouted to limbo instead. If limbo is not
                // registered, the connection is refused and the player disconnected.
                if (player.getCurrentServer().isPresent()) {
                    event.setResult(ServerPreConnectEvent.ServerResult.denied());
                    player.sendMessage(miniMessage.deserialize("<red>You must authenticate before changing servers!"));
                } else {
                    Optional<RegisteredServer> registeredLimbo = plugin.getServer().getServer(limboName);
                    if (registeredLimbo.isPresent()) {
                        event.setResult(ServerPreConnectEvent.ServerResult.allowed(registeredLimbo.get()));
                    } else {
                        event.setResult(ServerPreConnectEvent.ServerResult.denied());
                        player.disconnect(miniMessage.deserialize("<red>Authentication gateway is currently unavailable. Please contact an administrator."));
                    }
                }
            }
        } else {
            // Player is authenticated! Ensure they are sent to the target server.
            if (player.getCurrentServer().isEmpty()) {
                String targetServerName = plugin.getConfigManager().getConfig().getString("proxy.success-target-server", "lobby");
                Optional<RegisteredServer> targetServer = plugin.getServer().getServer(targetServerName);
                if (targetServer.isPresent()) {
                    event.setResult(ServerPreConnectEvent.ServerResult.allowed(targetServer.get()));
                }
            }
        }
    }

    // Prompt for login or the premium choice once arrived in limbo
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String serverName = event.getServer().getServerInfo().getName();
        String limboName = plugin.getEmbeddedLimboManager() != null ? plugin.getEmbeddedLimboManager().getServerName() : "auth-limbo";

        if (serverName.equals(limboName)) {
            // Prompt after a 2 second delay
            plugin.getServer().getScheduler().buildTask(plugin, () -> {
                // The delayed task checks the player again, because the player may have
                // disconnected or authenticated during the wait.
                if (player.isActive() && !plugin.getAuthenticatedPlayers().contains(uuid)) {
                    plugin.getDatabase().getAccount(player.getUsername()).thenAccept(account -> {
                        if (account != null) {
                            player.sendMessage(miniMessage.deserialize("<yellow>Please log in using: <gold>/login <password>"));
                            Title.Times titleTimes = Title.Times.of(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(300));
                            player.showTitle(Title.title(
                                    miniMessage.deserialize("<gold><b>peyajAuth</b></gold>"),
                                    miniMessage.deserialize("<yellow>Please log in using <gold>/login <password></gold></yellow>"),
                                    titleTimes
                            ));
                        } else {
                            // New player in limbo, present premium options
                            sendPremiumPrompt(player);
                        }
                    });
                }
            }).delay(Duration.ofMillis(2000)).schedule();
        }
    }

    /**
     * Each pass scales nextFloat, which lies in [0, 1), by the alphabet length and truncates it to
     * an index from 0 to 61. For example, 0.5 times 62 gives 31, the character 'f'. One character
     * is appended per pass until the requested length is reached.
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

    // Disconnect unauthenticated players who get kicked from a server
    @Subscribe
    public void onKickedFromServer(KickedFromServerEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!plugin.getAuthenticatedPlayers().contains(uuid)) {
            // Provide a helpful message instead of falling back to another server
            Component reason = event.getServerKickReason().orElse(Component.text("Connection to authentication server failed."));
            event.setResult(KickedFromServerEvent.DisconnectPlayer.create(
                    miniMessage.deserialize("<red>Disconnected from authentication gateway: ").append(reason)
            ));
        }
    }
}
