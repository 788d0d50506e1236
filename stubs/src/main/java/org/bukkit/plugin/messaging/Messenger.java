// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Registers the plugin message channels a plugin uses. */
public interface Messenger {

    /** Routes messages arriving on the channel to the listener. */
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener);

    /** Allows the plugin to send on the channel. */
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** Drops all the plugin's incoming channels. */
    void unregisterIncomingPluginChannel(Plugin plugin);

    /** Drops all the plugin's outgoing channels. */
    void unregisterOutgoingPluginChannel(Plugin plugin);
}
