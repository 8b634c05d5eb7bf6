// Stand-in for the Velocity proxy API type of this name: only the members that the plugin and bstats-velocity call.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    interface Invocation {

        CommandSource source();

        /** The words after the alias. */
        String[] arguments();
    }
}
