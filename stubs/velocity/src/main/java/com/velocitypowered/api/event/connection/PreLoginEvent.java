// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.connection;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent {

    private final String username;
    private PreLoginComponentResult result = new PreLoginComponentResult(null, false, false);

    /**
     * Takes no inbound connection, unlike Velocity's constructor, which also takes one.
     */
    public PreLoginEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    /** Allowed unless it carries a reason; online or offline mode may be forced. */
    public static final class PreLoginComponentResult {

        private final Component reason;
        private final boolean onlineMode;
        private final boolean offlineMode;

        private PreLoginComponentResult(Component reason, boolean onlineMode, boolean offlineMode) {
            this.reason = reason;
            this.onlineMode = onlineMode;
            this.offlineMode = offlineMode;
        }

        /**
         * A null reason gives an allowed result here, while Velocity's denied rejects a null
         * reason.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason, false, false);
        }

        public static PreLoginComponentResult forceOnlineMode() {
            return new PreLoginComponentResult(null, true, false);
        }

        public static PreLoginComponentResult forceOfflineMode() {
            return new PreLoginComponentResult(null, false, true);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public boolean isOnlineModeAllowed() {
            return onlineMode;
        }

        public boolean isForceOfflineMode() {
            return offlineMode;
        }
    }
}
