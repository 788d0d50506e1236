// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Manages plugins' event listeners. */
public interface PluginManager {

    /** Registers the listener's {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);
}
