// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** A world was loaded. */
public final class WorldLoadEvent extends Event {

    private final World world;

    public WorldLoadEvent(World world) {
        this.world = world;
    }

    /** The world. */
    public World getWorld() {
        return world;
    }
}
