// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.command;

import java.util.List;

/** Suggests a command's arguments. */
public interface TabCompleter {

    /** Suggestions for the last argument, or null for the default. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
