// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player moved within a world. */
public class PlayerMoveEvent extends PlayerEvent {

    private final Location from;
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    /** Where the player was. */
    public Location getFrom() {
        return from;
    }

    /** Where the player goes. */
    public Location getTo() {
        return to;
    }
}
