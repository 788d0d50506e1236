package lv.belvilix.evvevel.discovery;

import lv.belvilix.evvevel.EvveVelPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Records what players see: on join, on a move into another chunk and on a teleport, every chunk
 * within {@code discovery.radius-chunks} of the player's chunk (a square) is marked for him.
 */
public final class DiscoveryListener implements Listener {

    private final EvveVelPlugin plugin;

    public DiscoveryListener(EvveVelPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        markAround(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        moved(event);
    }

    /** Teleports have their own event; they can also change the world. */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        moved(event);
    }

    private void moved(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Most moves stay inside one chunk, and those add nothing.
        if (from.getWorld() == to.getWorld() && from.getBlockX() >> 4 == to.getBlockX() >> 4
                && from.getBlockZ() >> 4 == to.getBlockZ() >> 4) {
            return;
        }
        markAround(event.getPlayer(), to);
    }

    private void markAround(Player player, Location at) {
        String world = at.getWorld().getName();
        if (!plugin.isTracked(world)) return;
        int radius = plugin.settings().discoveryRadiusChunks;
        // A negative radius (the default -1) stands for the server's view distance.
        if (radius < 0) radius = Bukkit.getViewDistance();
        int cx = at.getBlockX() >> 4;
        int cz = at.getBlockZ() >> 4;
        long now = System.currentTimeMillis() / 1000L;
        DiscoveryStore store = plugin.discovery();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                store.mark(world, player.getUniqueId(), x, z, now);
            }
        }
    }
}
