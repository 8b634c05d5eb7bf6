package me.solrora.peyajauth.listener;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;

import java.util.logging.Level;

import me.solrora.peyajauth.SolroraAuthVelocity;
import me.solrora.peyajauth.model.PlayerAccount;

import net.kyori.adventure.text.Component;

/**
 * Solrora Auth PreLogin Listener.
 * Decides online or offline mode for a connection based on premium status.
 */
public class PreLoginListener {

    private final SolroraAuthVelocity plugin;

    public PreLoginListener(SolroraAuthVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public EventTask onPreLogin(PreLoginEvent event) {
        // The work runs asynchronously because the database result is awaited with a blocking
        // get().
        return EventTask.async(() -> {
            String username = event.getUsername();
            try {
                // If they are pending premium verification, force online mode
                if (plugin.getPendingPremiumVerification().remove(username.toLowerCase())) {
                    event.setResult(PreLoginEvent.PreLoginComponentResult.forceOnlineMode());
                    return;
                }

                // Look up the stored account to check its premium status
                PlayerAccount account = plugin.getDatabase().getAccount(username).get();

                if (account != null) {
                    if (account.isPremium()) {
                        // Enforce online mode
                        event.setResult(PreLoginEvent.PreLoginComponentResult.forceOnlineMode());
                        return;
                    } else {
                        // Explicitly force OFFLINE mode for local non-premium players!
                        event.setResult(PreLoginEvent.PreLoginComponentResult.forceOfflineMode());
                        return;
                    }
                }
                // If unknown account, default to offline mode
                event.setResult(PreLoginEvent.PreLoginComponentResult.forceOfflineMode());
            } catch (Exception e) {
                // Any failure, including a database error, denies the connection instead of
                // falling back to offline mode.
                plugin.getLogger().log(Level.SEVERE, "Error verifying pre-login connection for: " + username, e);
                event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                    Component.text("Could not verify your account. Please try again later.")));
            }
        });
    }
}
