// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined the server. */
public final class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
