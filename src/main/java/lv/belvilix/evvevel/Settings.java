/*
 * Settings reads every option from a Bukkit FileConfiguration once, in the private constructor,
 * into public final fields; load is the only way to build one. Scalars are read first, with range
 * limits applied through clamp, and then the optional worlds section is parsed into a default
 * entry plus per-name overrides that world() resolves. Each bad or ignored value is reported as a
 * readable message through the warning callback, and a built-in default is used in its place.
 */
package lv.belvilix.evvevel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import lv.belvilix.evvevel.net.Protocol;
import lv.belvilix.evvevel.world.TrackedWorld;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable view of the plugin configuration with typed defaults. Out-of-range numbers are
 * clamped and reported through the warning callback.
 */
public final class Settings {

    /** Whether map data is shared by all players or kept per player. */
    public enum Visibility {
        SHARED,
        OWN
    }

    /** Per-world layer configuration. */
    public record WorldSettings(boolean enabled, TrackedWorld.Layers layers) {
    }

    public final Visibility visibility;
    public final boolean seedFromInhabitedTime;
    public final long seedMinInhabitedTicks;
    public final int discoveryRadiusChunks;
    public final int discoverySaveIntervalSeconds;
    public final int renderIntervalSeconds;
    public final int renderThreads;
    public final boolean saveWorldBeforeRender;
    public final int inlineBudgetSeconds;
    public final int maxPacketBytes;
    public final int speedLimitKbps;
    public final int clientPollIntervalTicks;
    public final int helloDelayTicks;
    public final WorldSettings defaultWorld;
    public final Map<String, WorldSettings> worlds;

    private Settings(FileConfiguration c, Consumer<String> warn) {
        String v = c.getString("visibility", "shared");
        Visibility vis;
        try {
            // The text is trimmed and upper-cased with Locale.ROOT, so " Own " selects OWN; any
            // other text makes valueOf throw IllegalArgumentException, which falls back to SHARED.
            vis = Visibility.valueOf(v.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            warn.accept("visibility '" + v + "' is not shared|own; using shared");
            vis = Visibility.SHARED;
        }
        this.visibility = vis;

        this.seedFromInhabitedTime = c.getBoolean("seed.from-inhabited-time", true);
        // Negative values are raised to 0 without a warning, unlike the clamped keys; for example
        // -5 becomes 0.
        this.seedMinInhabitedTicks = Math.max(0, c.getLong("seed.min-inhabited-ticks", 1));
        // Not range-checked: the default -1 and any other value are stored as read.
        this.discoveryRadiusChunks = c.getInt("discovery.radius-chunks", -1);
        // Out-of-range input is clamped and warned about; for example 2 gives 5 and the message
        // "discovery.save-interval-seconds=2 is outside 5..3600; using 5".
        this.discoverySaveIntervalSeconds = clamp(c.getInt("discovery.save-interval-seconds", 60),
                5, 3600, "discovery.save-interval-seconds", warn);
        this.renderIntervalSeconds = clamp(c.getInt("render.interval-seconds", 300),
                30, 86400, "render.interval-seconds", warn);
        this.renderThreads = clamp(c.getInt("render.threads", 2), 1, 16, "render.threads", warn);
        this.saveWorldBeforeRender = c.getBoolean("render.save-world-before-render", true);
        this.inlineBudgetSeconds = clamp(c.getInt("render.inline-budget-seconds", 420),
                0, 540, "render.inline-budget-seconds", warn);
        // The upper limit is the protocol's maximum packet data size, so a configured value can
        // never exceed it.
        this.maxPacketBytes = clamp(c.getInt("sync.max-packet-bytes", 256 * 1024),
                64 * 1024, Protocol.MAX_PACKET_DATA_BYTES, "sync.max-packet-bytes", warn);
        // Only floored at 0; no upper limit applies.
        this.speedLimitKbps = Math.max(0, c.getInt("sync.speed-limit-kbps", 1024));
        this.clientPollIntervalTicks = clamp(c.getInt("sync.client-poll-interval-ticks", 6000),
                1200, 72000, "sync.client-poll-interval-ticks", warn);
        this.helloDelayTicks = clamp(c.getInt("sync.hello-delay-ticks", 100), 1, 1200,
                "sync.hello-delay-ticks", warn);
        // Only the key's presence is checked; its value is never read.
        if (c.contains("server-name")) {
            warn.accept("server-name is ignored: the released EvveVel client cannot read that hello field.");
        }

        ConfigurationSection ws = c.getConfigurationSection("worlds");
        // Unlisted worlds are enabled with AUTO layers unless a section named "default" replaces
        // this.
        WorldSettings def = new WorldSettings(true, TrackedWorld.Layers.AUTO);
        Map<String, WorldSettings> map = new HashMap<>();
        if (ws != null) {
            for (String name : ws.getKeys(false)) {
                ConfigurationSection s = ws.getConfigurationSection(name);
                // Keys under worlds that are not sections, such as plain scalars, are skipped
                // without a warning.
                if (s == null) {
                    continue;
                }
                TrackedWorld.Layers layers = TrackedWorld.parseLayers(s.getString("layers", "auto"), null);
                // A null result from parseLayers is treated as unrecognised text, so AUTO is used
                // and a warning names the bad value.
                if (layers == null) {
                    warn.accept("worlds." + name + ".layers '" + s.getString("layers")
                            + "' is not auto|surface|caves|both; using auto");
                    layers = TrackedWorld.Layers.AUTO;
                }
                WorldSettings parsed = new WorldSettings(s.getBoolean("enabled", true), layers);
                // The "default" entry becomes the fallback and is never put into the per-world
                // map.
                if (name.equals("default")) {
                    def = parsed;
                } else {
                    map.put(name, parsed);
                }
            }
        }
        this.defaultWorld = def;
        // Map.copyOf yields an unmodifiable copy, so later changes to the local map cannot reach
        // this field.
        this.worlds = Map.copyOf(map);
    }

    /** Loads settings from a parsed config, emitting human-facing warnings through {@code warn}. */
    public static Settings load(FileConfiguration config, Consumer<String> warn) {
        return new Settings(config, warn);
    }

    /** Per-world settings, falling back to the {@code default} section for unlisted worlds. */
    public WorldSettings world(String worldName) {
        // A world with no entry of its own, say "nether_2", gets defaultWorld.
        return worlds.getOrDefault(worldName, defaultWorld);
    }

    private static int clamp(int value, int min, int max, String key, Consumer<String> warn) {
        if (value >= min && value <= max) {
            return value;
        }
        // Pulls the value into min..max; for example render.threads=20 with the range 1..16 gives
        // 16.
        int fixed = Math.max(min, Math.min(max, value));
        warn.accept(key + "=" + value + " is outside " + min + ".." + max + "; using " + fixed);
        return fixed;
    }
}
