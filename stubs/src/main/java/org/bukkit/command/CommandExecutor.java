// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** Runs the command; false makes the server show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
