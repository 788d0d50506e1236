// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player's client started listening on a plugin channel. */
public final class PlayerRegisterChannelEvent extends PlayerEvent {

    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    /** The channel, e.g. {@code evvevel:server_installed}. */
    public String getChannel() {
        return channel;
    }
}
