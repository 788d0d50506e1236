// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.command;

/** A command a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {

    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    /** Host-side: the server creates one per command in plugin.yml. */
    public PluginCommand(String name) {
        super(name);
    }

    /** Sets what runs the command. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** What runs the command, or null. */
    public CommandExecutor getExecutor() {
        return executor;
    }

    /** Sets what completes the command's arguments. */
    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** What completes the command's arguments, or null. */
    public TabCompleter getTabCompleter() {
        return completer;
    }
}
