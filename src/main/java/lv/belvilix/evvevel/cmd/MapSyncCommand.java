/*
 * Handles the /mapsync command and its tab completion, working entirely through the plugin object
 * passed in at construction. onCommand lower-cases the first argument and dispatches it to a
 * status report, a manual render cycle, a seeding run for one world, a configuration reload, or
 * dropping every loaded cache. Any other word, or no word at all, gets the usage line. Status adds
 * up discovery counts per tracked world and cache sizes over every loaded cache. Seeding reports
 * its final summary back to the sender from a task scheduled through the Bukkit scheduler.
 */
package lv.belvilix.evvevel.cmd;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lv.belvilix.evvevel.EvveVelPlugin;
import lv.belvilix.evvevel.discovery.RegionDiscovery;
import lv.belvilix.evvevel.render.RegionCache;
import lv.belvilix.evvevel.render.RegionRenderer;
import lv.belvilix.evvevel.render.Scope;
import lv.belvilix.evvevel.world.TrackedWorld;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /mapsync}: the operator's way to the plugin's state and its manual actions. Messages are
 * plain text, like the plugin's log lines.
 */
public final class MapSyncCommand implements CommandExecutor, TabCompleter {

    /**
     * Only tab completion reads this list; onCommand has its own switch cases, so a new subcommand
     * must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "render", "seed", "reload", "invalidate");
    private static final String USAGE = "Usage: /mapsync <status|render|seed <world>|reload|invalidate>";

    private final EvveVelPlugin plugin;

    public MapSyncCommand(EvveVelPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale. No
        // arguments gives an empty string, which falls through to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> status(sender);
            case "render" -> render(sender);
            case "seed" -> seed(sender, args);
            case "reload" -> reload(sender);
            case "invalidate" -> {
                plugin.renderer().invalidateAll();
                sender.sendMessage("Dropped every loaded cache's zips and stamps; the next render cycle renders again.");
            }
            default -> sender.sendMessage(USAGE);
        }
        // Always returns true, because every path, including bad input, has already sent its own
        // message.
        return true;
    }

    private void status(CommandSender sender) {
        sender.sendMessage("EvveVel: visibility=" + plugin.settings().visibility.name().toLowerCase(Locale.ROOT));
        // A console sender has no UUID, so own stays null; that skips the per-player count and
        // leaves the "by you" part out of the line.
        UUID own = sender instanceof Player p ? p.getUniqueId() : null;
        for (TrackedWorld tw : plugin.trackedWorlds()) {
            int union = 0;
            int seeded = 0;
            int mine = 0;
            for (RegionDiscovery d : plugin.discovery().regions(tw.name()).values()) {
                union += d.unionCount();
                seeded += d.seededCount();
                if (own != null) mine += d.playerCount(own);
            }
            sender.sendMessage("World '" + tw.name() + "' (" + tw.xaeroDim() + "): " + tw.passes().size()
                    + " layer(s), " + union + " chunks discovered, " + seeded + " seeded"
                    + (own != null ? ", " + mine + " by you" : ""));
        }
        RegionRenderer renderer = plugin.renderer();
        long last = renderer.lastCycleAt();
        // A last-cycle value of 0 is shown as never. Any other value is read as epoch seconds, so
        // 1700000000 prints as the ISO instant 2023-11-14T22:13:20Z.
        sender.sendMessage("Renderer: cycle " + (plugin.isCycleRunning() ? "running" : "idle")
                + ", last cycle " + (last == 0 ? "never" : Instant.ofEpochSecond(last) + " (" + renderer.lastCycleCount()
                + " region(s))") + ", " + renderer.renderedTotal() + " rendered in all, "
                + renderer.inFlightCount() + " in flight");
        int zips = 0;
        // The byte total is a long, since summing totalBytes over many caches could overflow an
        // int.
        long bytes = 0;
        for (RegionCache c : renderer.loadedCaches()) {
            zips += c.size();
            bytes += c.totalBytes();
        }
        sender.sendMessage("Caches: " + renderer.loadedCaches().size() + " scope(s) loaded, " + zips + " zip(s), "
                + bytes + " bytes");
        sender.sendMessage("Sync: " + plugin.modUsers().size() + " mod user(s), " + plugin.sync().hellosSent()
                + " hello(s) sent, " + plugin.sync().activeSyncs() + " running, " + plugin.sync().syncsCompleted()
                + " completed");
        sender.sendMessage("Seeding: " + (plugin.isSeeding() ? "running" : "idle"));
    }

    private void render(CommandSender sender) {
        List<Scope> scopes = plugin.activeScopes();
        if (scopes.isEmpty()) {
            sender.sendMessage("Nobody to render for: no mod user is online.");
        } else if (plugin.runCycleAsync(scopes, plugin.settings().saveWorldBeforeRender)) {
            sender.sendMessage("Render cycle started for " + scopes.size() + " scope(s).");
        } else {
            sender.sendMessage("A render cycle is already running.");
        }
    }

    private void seed(CommandSender sender, String[] args) {
        // Only "/mapsync seed" without a world name reaches this; any arguments after the world
        // name are ignored.
        if (args.length < 2) {
            sender.sendMessage(USAGE);
            return;
        }
        TrackedWorld world = plugin.tracked(args[1]);
        // An untracked or misspelled world name comes back as null from plugin.tracked.
        if (world == null) {
            sender.sendMessage("World '" + args[1] + "' is not tracked.");
        } else if (plugin.seedAsync(world, summary ->
                // The summary comes from the seeding thread; senders are served on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(summary)))) {
            sender.sendMessage("Seeding '" + world.name() + "' from InhabitedTime is queued.");
        } else {
            sender.sendMessage("Seeding '" + world.name() + "' is already queued.");
        }
    }

    private void reload(CommandSender sender) {
        // If loading fails, the method returns before saving or re-tracking, so the tracked worlds
        // are left as they were.
        if (!plugin.applyConfiguration()) {
            sender.sendMessage("config.yml could not be loaded; the old settings stay.");
            return;
        }
        // Re-tracking reloads each world's discovery from its file, so marks not yet saved are
        // written first.
        plugin.discovery().saveDirty(msg -> plugin.getLogger().warning(msg));
        plugin.retrackWorlds();
        sender.sendMessage("Reloaded config.yml: visibility=" + plugin.settings().visibility.name().toLowerCase(Locale.ROOT)
                + ", " + plugin.trackedWorlds().size() + " world(s) tracked.");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
                                      @NotNull String[] args) {
        List<String> options = new ArrayList<>();
        // One argument means the subcommand word is still being typed; two arguments after "seed"
        // mean the world name is.
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("seed")) {
            for (TrackedWorld tw : plugin.trackedWorlds()) options.add(tw.name());
        }
        // The last argument is the word being typed. The filter keeps options that start with it,
        // ignoring case, so an empty word such as "/mapsync " keeps them all.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }
}
