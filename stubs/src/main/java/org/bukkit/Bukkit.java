// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile CraftServer server;

    private Bukkit() {}

    /** Host-side: sets the running server, or clears it with null. */
    public static void setServer(CraftServer running) {
        server = running;
    }

    private static CraftServer server() {
        CraftServer s = server;
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    /** The loaded worlds, the main world first. */
    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    /** The players online now. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    /** The online player with this id, or null. */
    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    /** Registers event listeners. */
    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    /** Runs tasks on the main thread or asynchronously. */
    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    /** Registers plugin message channels. */
    public static Messenger getMessenger() {
        return server().getMessenger();
    }

    /** The server's view distance in chunks. */
    public static int getViewDistance() {
        return server().getViewDistance();
    }
}
