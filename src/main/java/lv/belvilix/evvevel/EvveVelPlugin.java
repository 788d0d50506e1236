package lv.belvilix.evvevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lv.belvilix.evvevel.cmd.MapSyncCommand;
import lv.belvilix.evvevel.discovery.DiscoveryListener;
import lv.belvilix.evvevel.discovery.DiscoverySeeder;
import lv.belvilix.evvevel.discovery.DiscoveryStore;
import lv.belvilix.evvevel.net.SyncService;
import lv.belvilix.evvevel.render.RegionRenderer;
import lv.belvilix.evvevel.render.Scope;
import lv.belvilix.evvevel.world.TrackedWorld;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Composition root. Owns the long-lived services (discovery, renderer, sync), the tracked-world
 * registry, and the render-cycle / seed schedulers, and exposes a small API used by the command
 * layer, the listeners and the sync service.
 */
public final class EvveVelPlugin extends JavaPlugin implements Listener {

    /**
     * The whole Settings object is swapped on reload, so each settings() call returns one complete
     * configuration, even on async tasks.
     */
    private final AtomicReference<Settings> settings = new AtomicReference<>();
    private final Map<String, TrackedWorld> tracked = new ConcurrentHashMap<>();
    /** Players known to run the EvveVel mod (auto-detected on their hello reply). */
    private final Set<UUID> modUsers = ConcurrentHashMap.newKeySet();
    /**
     * Allows one render cycle at a time. runCycleAsync claims it and the async task's finally
     * releases it.
     */
    private final AtomicBoolean cycleRunning = new AtomicBoolean();

    private DiscoveryStore discovery;
    private RegionRenderer renderer;
    private SyncService sync;
    /** The seeder currently running, if any. */
    private final AtomicReference<DiscoverySeeder> activeSeeder = new AtomicReference<>();
    /**
     * Holds the repeating tasks so onDisable can cancel them.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Stay inactive if the configuration cannot be loaded.
        if (!applyConfiguration()) {
            getLogger().severe("Configuration failed to load; EvveVel is inactive.");
            return;
        }

        // Discovery and the renderer must exist before worlds are tracked, because track() loads
        // discovery data and may start a seed.
        Path data = getDataFolder().toPath();
        this.discovery = new DiscoveryStore(data.resolve("discovery"));
        this.renderer = new RegionRenderer(getLogger(), discovery, data.resolve("cache"),
                settings().renderThreads);

        for (World world : Bukkit.getWorlds()) {
            track(world);
        }

        this.sync = new SyncService(this);
        sync.register();
        Bukkit.getPluginManager().registerEvents(sync, this);
        Bukkit.getPluginManager().registerEvents(new DiscoveryListener(this), this);
        Bukkit.getPluginManager().registerEvents(this, this);

        MapSyncCommand command = new MapSyncCommand(this);
        PluginCommand registered = getCommand("mapsync");
        if (registered != null) {
            registered.setExecutor(command);
            registered.setTabCompleter(command);
        }

        // Runs last because the timers call into discovery, sync and the renderer.
        scheduleTasks();
        getLogger().info("Tracking " + tracked.size() + " world(s), visibility=" + settings().visibility
                + ", cache at " + data.resolve("cache"));
    }

    @Override
    public void onDisable() {
        for (BukkitTask t : tasks) {
            t.cancel();
        }
        tasks.clear();
        // Stop any running seed pass before shutting down the services.
        DiscoverySeeder seeder = activeSeeder.getAndSet(null);
        if (seeder != null) {
            seeder.cancel();
        }
        // Each service can be null when onEnable stopped early on a broken configuration.
        if (sync != null) sync.unregister();
        if (renderer != null) {
            renderer.shutdown();
        }
        if (discovery != null) {
            discovery.saveAll(msg -> getLogger().warning(msg));
        }
    }

    // ---------------------------------------------------------------- accessors

    public Settings settings() {
        return settings.get();
    }

    public DiscoveryStore discovery() {
        return discovery;
    }

    public RegionRenderer renderer() {
        return renderer;
    }

    public SyncService sync() {
        return sync;
    }

    public boolean isTracked(String worldName) {
        return tracked.containsKey(worldName);
    }

    public TrackedWorld tracked(String worldName) {
        return tracked.get(worldName);
    }

    public Collection<TrackedWorld> trackedWorlds() {
        return tracked.values();
    }

    public Set<UUID> modUsers() {
        return modUsers;
    }

    // ------------------------------------------------------------- visibility scope

    public Scope scopeFor(UUID player) {
        return settings().visibility == Settings.Visibility.OWN ? Scope.of(player) : Scope.SHARED;
    }

    /** Scopes with anyone to serve: one shared scope, or every online mod-user in own mode. */
    public List<Scope> activeScopes() {
        // Shared mode always serves one scope. Own mode serves only online players detected as mod
        // users, so it can return an empty list.
        if (settings().visibility == Settings.Visibility.SHARED) {
            return List.of(Scope.SHARED);
        }
        List<Scope> scopes = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (modUsers.contains(p.getUniqueId())) {
                scopes.add(Scope.of(p.getUniqueId()));
            }
        }
        return scopes;
    }

    /** Called by {@link SyncService} when a player's client replies to our hello. */
    public void onModDetected(Player player) {
        // add() is false for an already known player, so a repeated hello does not start another
        // cycle. This cycle skips the world save and is dropped if a cycle is already running.
        if (modUsers.add(player.getUniqueId()) && settings().visibility == Settings.Visibility.OWN) {
            // Render the new user's own scope right away.
            runCycleAsync(List.of(Scope.of(player.getUniqueId())), false);
        }
    }

    // ------------------------------------------------------------------ config

    /** Re-reads config.yml. @return false (and the old config keeps applying) when it is broken */
    public boolean applyConfiguration() {
        // On failure the previous Settings stays in place. On the first enable it stays null and
        // onEnable stops.
        try {
            reloadConfig();
            settings.set(Settings.load(getConfig(), warning -> getLogger().warning(warning)));
            return true;
        } catch (RuntimeException e) {
            getLogger().severe("Could not load configuration: " + e);
            return false;
        }
    }

    public void retrackWorlds() {
        // Clearing first drops worlds the new config disables. Each remaining world reloads its
        // discovery data in track().
        tracked.clear();
        for (World world : Bukkit.getWorlds()) {
            track(world);
        }
    }

    // ------------------------------------------------------------------ worlds

    private void track(World world) {
        Settings.WorldSettings ws = settings().world(world.getName());
        if (!ws.enabled()) {
            getLogger().info("World '" + world.getName() + "' is disabled in config.");
            return;
        }
        // A null result leaves the world untracked.
        TrackedWorld tw = TrackedWorld.of(world, ws.layers(), msg -> getLogger().warning(msg));
        if (tw == null) {
            return;
        }
        tracked.put(world.getName(), tw);
        discovery.load(world.getName(), msg -> getLogger().warning(msg));
        getLogger().info("Tracking " + tw);

        // Seeding happens only when the world has no discovery file. A world with saved data is
        // never re-seeded automatically.
        if (!discovery.hasFile(world.getName()) && settings().seedFromInhabitedTime) {
            seedAsync(tw, null);
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Skips worlds already tracked, such as those picked up during onEnable.
        if (discovery != null && !tracked.containsKey(event.getWorld().getName())) {
            track(event.getWorld());
        }
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        // Only stops tracking. Discovery data and any queued seed job for the world are left as
        // they are.
        tracked.remove(event.getWorld().getName());
    }

    // -------------------------------------------------------------- scheduling

    private void scheduleTasks() {
        Settings s = settings();
        // Periodic discovery persistence.
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> discovery.saveDirty(msg -> getLogger().warning(msg)),
                20L * s.discoverySaveIntervalSeconds, 20L * s.discoverySaveIntervalSeconds));
        // Partial-request sweeper.
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, () -> sync.sweepPartialRequests(), 100L, 100L));
        // Render cycle: first run shortly after startup, then on interval.
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, this::renderCycleTick,
                600L, 20L * s.renderIntervalSeconds));
    }

    private void renderCycleTick() {
        List<Scope> scopes = activeScopes();
        if (scopes.isEmpty()) {
            return; // nothing to serve to
        }
        runCycleAsync(scopes, settings().saveWorldBeforeRender);
    }

    /**
     * Runs one render cycle off the main thread. When {@code saveFirst} is set, tracked worlds
     * with discovery data are saved on the calling thread before the cycle is started.
     *
     * @return false if a cycle is already running (this request is dropped, not queued)
     */
    public boolean runCycleAsync(List<Scope> scopes, boolean saveFirst) {
        // The losing caller gets false. Its request is not queued or retried.
        if (!cycleRunning.compareAndSet(false, true)) {
            return false;
        }
        // World saves run on the calling thread before the async cycle starts. Only worlds with
        // discovery data are saved.
        if (saveFirst) {
            for (TrackedWorld tw : tracked.values()) {
                if (discovery.hasData(tw.name())) {
                    tw.world().save();
                }
            }
        }
        // A snapshot, so worlds loading or unloading mid-cycle do not change the list being
        // rendered.
        List<TrackedWorld> worlds = new ArrayList<>(tracked.values());
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                renderer.renderCycle(worlds, scopes, msg -> getLogger().info(msg));
            } finally {
                // Released even if renderCycle throws. Otherwise no later cycle could ever start.
                cycleRunning.set(false);
            }
        });
        return true;
    }

    public boolean isCycleRunning() {
        return cycleRunning.get();
    }

    // ----------------------------------------------------------------- seeding

    /** A queued discovery seed pass for one world. */
    private record SeedJob(TrackedWorld world, Consumer<String> onDone) {}

    /** Pending seed passes, run one at a time in FIFO order. */
    private final Queue<SeedJob> seedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Queues a discovery seed pass from InhabitedTime for a world and starts it if no other
     * seed pass is running.
     *
     * @param onDone optional completion message (command feedback); may be null
     * @return true when the world was added to the queue, false if it is already queued
     */
    public boolean seedAsync(TrackedWorld world, Consumer<String> onDone) {
        // Only waiting jobs are checked. The world currently being seeded was already polled, so
        // it can be queued again.
        for (SeedJob queued : seedQueue) {
            if (queued.world().name().equals(world.name())) {
                return false;
            }
        }
        seedQueue.add(new SeedJob(world, onDone));
        drainSeedQueue();
        return true;
    }

    private void drainSeedQueue() {
        // peek, not poll: a caller that loses the seeder slot leaves the job for the running
        // seeder's finally to start.
        SeedJob job = seedQueue.peek();
        if (job == null) {
            return;
        }
        DiscoverySeeder seeder = new DiscoverySeeder(discovery);
        // Allows one seeder at a time. If the slot is taken, the seeder built here is discarded.
        if (!activeSeeder.compareAndSet(null, seeder)) {
            return;
        }
        seedQueue.poll();
        TrackedWorld world = job.world();
        long minTicks = settings().seedMinInhabitedTicks;
        getLogger().info("Seeding discovery for '" + world.name() + "' from InhabitedTime >= " + minTicks
                + " (one-off scan of " + world.regionDir() + ", " + seedQueue.size() + " more queued)...");
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                DiscoverySeeder.Result r = seeder.seed(world, minTicks, msg -> getLogger().info(msg));
                // Saved straight away, also after a cancel, instead of waiting for the periodic
                // save.
                discovery.markDirty(world.name());
                discovery.saveDirty(msg -> getLogger().warning(msg));
                String summary = "Seeded '" + world.name() + "': " + r.chunksSeeded() + " of " + r.chunksSeen()
                        + " chunks in " + r.files() + " region files" + (r.cancelled() ? " (cancelled)" : "");
                getLogger().info(summary);
                if (job.onDone() != null) {
                    job.onDone().accept(summary);
                }
            } finally {
                // Clears the slot only if it still holds this seeder. onDisable may already have
                // set it to null.
                activeSeeder.compareAndSet(seeder, null);
                // Start the next queued world unless the plugin is shutting down.
                if (isEnabled()) {
                    drainSeedQueue();
                }
            }
        });
    }

    public boolean isSeeding() {
        // True while a seed runs or while jobs are still waiting.
        return activeSeeder.get() != null || !seedQueue.isEmpty();
    }
}
