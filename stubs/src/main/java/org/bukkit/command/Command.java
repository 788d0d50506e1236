// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.command;

/** A command that can be run by name. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    /** The command's name, without the slash. */
    public String getName() {
        return name;
    }
}
