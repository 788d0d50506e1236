// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving the server; still online while handlers run. */
public final class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
