// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages from clients. */
public interface PluginMessageListener {

    /** A message arrived from the player on the channel. */
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
