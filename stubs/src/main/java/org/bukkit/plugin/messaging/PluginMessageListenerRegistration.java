// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * One incoming channel registration. It exists because the real registerIncomingPluginChannel
 * returns it, so the plugin's call links on a real server.
 */
public final class PluginMessageListenerRegistration {

    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /** Host-side: made by the server's messenger. */
    public PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) {
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    /** The registering plugin. */
    public Plugin getPlugin() {
        return plugin;
    }

    /** The channel. */
    public String getChannel() {
        return channel;
    }

    /** Who receives the channel's messages. */
    public PluginMessageListener getListener() {
        return listener;
    }
}
