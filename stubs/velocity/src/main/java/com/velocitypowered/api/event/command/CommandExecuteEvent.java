// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {

    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = new CommandResult(true);

    /** The command line without its leading slash. */
    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }

    public String getCommand() {
        return command;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

    public static final class CommandResult {

        private final boolean allowed;

        private CommandResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static CommandResult denied() {
            return new CommandResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
