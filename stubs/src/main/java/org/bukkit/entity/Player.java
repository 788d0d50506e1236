// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A connected (or formerly connected) player. */
public interface Player extends CommandSender {

    /** The player's id. */
    UUID getUniqueId();

    /** Whether the player is still connected. */
    boolean isOnline();

    /** Where the player is. */
    Location getLocation();

    /** The channels the player's client listens on. */
    Set<String> getListeningPluginChannels();

    /**
     * Sends a plugin message to the client.
     *
     * @throws IllegalArgumentException if the plugin has not registered the outgoing channel
     */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
