/*
 * Handles the plugin-message side of map sync: it spots clients listening on the server_installed
 * channel, sends them a delayed hello, reassembles split sync requests and runs each sync on its
 * own daemon thread. A sync picks worlds and orders discovered regions by distance from the
 * player. It renders stale regions within a time budget, skips layers the client already has by
 * hash or timestamp, then streams cached zip bytes in size-capped, optionally throttled batches. A
 * shared version counter ties it together: each new request or cancel gives the player a fresh
 * version, and the worker and every queued main-thread send compare against it, so superseded
 * syncs stop and their late packets are dropped.
 */
package lv.belvilix.evvevel.net;

import com.evvevel.mca.convert.scan.RegionScanPass;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import lv.belvilix.evvevel.EvveVelPlugin;
import lv.belvilix.evvevel.Settings;
import lv.belvilix.evvevel.discovery.DiscoveryStore;
import lv.belvilix.evvevel.discovery.RegionDiscovery;
import lv.belvilix.evvevel.render.RegionCache;
import lv.belvilix.evvevel.render.RegionRenderer;
import lv.belvilix.evvevel.render.Scope;
import lv.belvilix.evvevel.world.TrackedWorld;
import lv.belvilix.evvevel.world.XaeroDimension;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Answers sync requests from clients with the mod installed, streams the
 * cached regions back over "evvevel:sync_response", and sends the
 * server_installed hello whenever a mod client shows up.
 */
public final class SyncService implements PluginMessageListener, Listener {

    private final EvveVelPlugin plugin;
    private final Logger log;

    /**
     * Global counter, so version values never repeat across players; comparing a state's version
     * with a captured value tells a worker or queued task whether it is still current.
     */
    private final AtomicInteger versions = new AtomicInteger();
    /**
     * Entries are created lazily by state() and removed on quit or unregister; a ConcurrentHashMap
     * lets activeSyncs, unregister and sweepPartialRequests iterate while entries are added or
     * removed.
     */
    private final Map<UUID, PlayerState> players = new ConcurrentHashMap<>();
    private final AtomicInteger syncsCompleted = new AtomicInteger();
    private final AtomicInteger helloCount = new AtomicInteger();

    public SyncService(EvveVelPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * The incoming SYNC_REQUEST channel routes to onPluginMessageReceived, and each outgoing
     * channel used by sendPluginMessage below is registered here.
     */
    public void register() {
        Messenger m = Bukkit.getMessenger();
        m.registerIncomingPluginChannel(plugin, Protocol.SYNC_REQUEST, this);
        m.registerOutgoingPluginChannel(plugin, Protocol.SYNC_RESPONSE);
        m.registerOutgoingPluginChannel(plugin, Protocol.SYNC_PROGRESS);
        m.registerOutgoingPluginChannel(plugin, Protocol.SERVER_INSTALLED);
    }

    /**
     * cancel gives each state a new version, so tasks already queued by a running sync send
     * nothing, and it interrupts each worker thread.
     */
    public void unregister() {
        Messenger m = Bukkit.getMessenger();
        m.unregisterIncomingPluginChannel(plugin);
        m.unregisterOutgoingPluginChannel(plugin);
        for (PlayerState s : players.values()) cancel(s);
        players.clear();
    }

    public int activeSyncs() {
        int n = 0;
        // The worker clears s.thread in its finally block, so finished syncs drop out of this
        // count.
        for (PlayerState s : players.values()) if (s.thread != null && s.thread.isAlive()) n++;
        return n;
    }

    public int syncsCompleted() {
        return syncsCompleted.get();
    }

    public int hellosSent() {
        return helloCount.get();
    }

    public boolean hasMod(Player player) {
        // The client counts as modded only if it has registered the server_installed channel.
        return player.getListeningPluginChannels().contains(Protocol.SERVER_INSTALLED);
    }

    // ---- per-player state ----

    private static final class PlayerState {
        /** Accumulated parts of a split request, keyed by part index. */
        final Map<Integer, Protocol.SyncRequest> parts = new HashMap<>();
        /**
         * totalParts of the split request being collected; 0 means none is in progress, which
         * sweepPartialRequests uses to skip idle players.
         */
        int expectedParts;
        /**
         * Wall-clock milliseconds of the latest part, compared with REQUEST_PART_TIMEOUT_MS by the
         * sweep.
         */
        long lastPartAt;

        /**
         * Volatile because it is written where requests arrive and read by the worker in
         * checkAlive and by scheduled send and chat tasks.
         */
        volatile int version;
        /**
         * Worker running this player's sync; the worker clears it only while it is still the
         * registered thread.
         */
        volatile Thread thread;
        /**
         * Non-null while a delayed hello is pending, which scheduleHello checks so it never queues
         * two.
         */
        BukkitTask helloTask;
        /** True once the hello has been sent. */
        boolean helloSent;
        /** Bandwidth window for the configured speed limit. */
        long windowStart, windowBytes;
    }

    /**
     * Creates state on first use, so a hello or request from an unseen player always finds an
     * entry.
     */
    private PlayerState state(Player p) {
        return players.computeIfAbsent(p.getUniqueId(), k -> new PlayerState());
    }

    // ---- mod detection ----

    @EventHandler
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        // Only registration of the server_installed channel matters; other channels are ignored.
        if (!Protocol.SERVER_INSTALLED.equals(event.getChannel())) return;
        scheduleHello(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Rechecks mod presence once helloDelayTicks have passed after join, for clients whose
        // channel is already registered. The hello itself then waits another helloDelayTicks, and
        // scheduleHello's guards keep this path and onRegisterChannel from both sending.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && hasMod(p)) scheduleHello(p);
        }, plugin.settings().helloDelayTicks);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the state means a reconnect starts with fresh parts, version and helloSent.
        PlayerState s = players.remove(event.getPlayer().getUniqueId());
        if (s != null) cancel(s);
    }

    private void cancel(PlayerState s) {
        // A fresh version makes the running worker fail its next checkAlive and drops its queued
        // send and chat tasks, even if the interrupt below is missed.
        s.version = versions.incrementAndGet();
        if (s.helloTask != null) {
            s.helloTask.cancel();
            s.helloTask = null;
        }
        Thread t = s.thread;
        if (t != null) t.interrupt();
        // parts and expectedParts are guarded by the state's monitor, shared with
        // onPluginMessageReceived and sweepPartialRequests.
        synchronized (s) {
            s.parts.clear();
            s.expectedParts = 0;
        }
    }

    /** Sends the hello after the configured delay, at most once per player. */
    private void scheduleHello(Player player) {
        PlayerState s = state(player);
        // helloSent is set only by sendHello and never reset while the state lives, so this path
        // sends one hello per session.
        if (s.helloSent || s.helloTask != null) return;
        s.helloTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared before the online check, so a hello skipped for an offline player can be
            // scheduled again later.
            s.helloTask = null;
            if (player.isOnline()) sendHello(player);
        }, plugin.settings().helloDelayTicks);
    }

    /**
     * Sends the "server_installed" hello packet.
     */
    public void sendHello(Player player) {
        PlayerState s = state(player);
        Settings settings = plugin.settings();
        Scope scope = plugin.scopeFor(player.getUniqueId());
        RegionCache cache = plugin.renderer().cache(scope);

        // Newest cache timestamp over every dimension; the predicate accepts all of them.
        long lastGen = cache.maxTimestamp(dim -> true);
        int ticks = settings.clientPollIntervalTicks;
        // Converts ticks to whole minutes at 20 ticks per second, with a floor of 1: 2400 ticks
        // gives 2, while 600 ticks gives 0 and is raised to 1. The exact tick count is sent
        // alongside.
        int minutes = Math.max(1, ticks / 20 / 60);

        byte[] payload = Protocol.encodeServerInstalled(
                "evvevel-paper/" + plugin.getPluginMeta().getVersion(),
                lastGen, minutes, Protocol.UpdateMode.TICK, ticks);
        player.sendPluginMessage(plugin, Protocol.SERVER_INSTALLED, payload);
        s.helloSent = true;
        helloCount.incrementAndGet();
        plugin.onModDetected(player);
    }

    // ---- request handling ----

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Only SYNC_REQUEST is registered as incoming, but the channel is still checked.
        if (!Protocol.SYNC_REQUEST.equals(channel)) return;
        Protocol.SyncRequest request;
        try {
            request = Protocol.decodeSyncRequest(message);
        } catch (PacketReader.MalformedPacketException e) {
            log.warning("Ignoring malformed sync request from " + player.getName() + ": " + e.getMessage());
            return;
        }

        PlayerState s = state(player);
        Protocol.SyncRequest merged;
        synchronized (s) {
            // A whole request discards any half-collected split request and runs unchanged.
            if (!request.split()) {
                s.parts.clear();
                s.expectedParts = 0;
                merged = request;
            } else {
                // A different part count means a new split request, so stale parts are dropped:
                // with 2 of 3 parts held, a part saying 4 resets the map and expects 4.
                if (s.expectedParts != request.totalParts()) {
                    s.parts.clear();
                    s.expectedParts = request.totalParts();
                }
                // Keyed by index, so a repeated part replaces the earlier copy instead of counting
                // twice toward expectedParts.
                s.parts.put(request.partIndex(), request);
                s.lastPartAt = System.currentTimeMillis();
                // Completion is judged by the number of distinct indices held, not by which index
                // arrived last.
                if (s.parts.size() < s.expectedParts) return; // wait for the rest
                Map<String, Protocol.ClientMeta> all = new LinkedHashMap<>();
                // A key present in several parts keeps the value from whichever part is merged
                // last.
                for (Protocol.SyncRequest part : s.parts.values()) all.putAll(part.clientMeta());
                // syncAll, targetDimension and silent come from the part that completed the set;
                // split false and zero part fields mark the merged request as whole.
                merged = new Protocol.SyncRequest(all, false, 0, 0,
                        request.syncAll(), request.targetDimension(), request.silent());
                s.parts.clear();
                s.expectedParts = 0;
            }
        }
        // Called outside the lock so starting the worker does not hold the state's monitor.
        startSync(player, s, merged);
    }

    /** Drops split requests whose remaining parts stopped arriving, and tells the client. */
    public void sweepPartialRequests() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PlayerState> e : players.entrySet()) {
            PlayerState s = e.getValue();
            boolean timedOut;
            synchronized (s) {
                // Times out only while a split request is in progress and no part has arrived for
                // REQUEST_PART_TIMEOUT_MS, 20 seconds.
                timedOut = s.expectedParts > 0 && now - s.lastPartAt > REQUEST_PART_TIMEOUT_MS;
                if (timedOut) {
                    s.parts.clear();
                    s.expectedParts = 0;
                }
            }
            if (timedOut) {
                // If the player is offline the held parts are still cleared, but no message is
                // sent.
                Player p = Bukkit.getPlayer(e.getKey());
                if (p != null) {
                    // Zero progress with the "request_partial_timeout" text tells the client its
                    // split request was abandoned.
                    p.sendPluginMessage(plugin, Protocol.SYNC_PROGRESS,
                            Protocol.encodeSyncProgress(0, 0, "request_partial_timeout"));
                }
            }
        }
    }

    private static final long REQUEST_PART_TIMEOUT_MS = 20_000L;

    /**
     * A discovered region with a non-empty scope mask and a nonzero content stamp, plus its
     * distance in regions from the player.
     */
    private record Candidate(TrackedWorld world, int rx, int rz,
                             RegionDiscovery discovery, long stamp, int distance) {}

    /**
     * One cave layer of a candidate region that the client lacks, with the cache entry to send.
     */
    private record Item(TrackedWorld world, int rx, int rz, String key, int caveLayer,
                        RegionCache.Entry entry, int distance) {}

    // ---- the sync itself ----

    private void startSync(Player player, PlayerState s, Protocol.SyncRequest request) {
        Thread old = s.thread;
        // The version is set before the interrupt, so the old worker fails checkAlive even if it
        // clears or misses the interrupt flag.
        int version = versions.incrementAndGet();
        s.version = version;
        if (old != null && old.isAlive()) old.interrupt();

        Location loc = player.getLocation();
        String startWorld = loc.getWorld().getName();
        // An arithmetic shift by 9 divides by 512 rounding down, giving region coordinates: block
        // -1 is region -1, block 1023 is region 1.
        int prx = loc.getBlockX() >> 9;
        int prz = loc.getBlockZ() >> 9;
        UUID id = player.getUniqueId();
        String name = player.getName();

        Thread t = new Thread(() -> {
            try {
                runSync(player, id, name, s, version, request, startWorld, prx, prz);
            } catch (InterruptedException ignored) {
                // superseded by a newer request / player quit
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Sync for " + name + " failed", e);
            } finally {
                // Clears the field only if no newer sync has replaced this thread in the meantime.
                if (s.thread == Thread.currentThread()) s.thread = null;
            }
        }, "evvevel-sync-" + name);
        // Daemon, so a sync still streaming cannot keep the JVM alive at shutdown.
        t.setDaemon(true);
        s.thread = t;
        t.start();
    }

    private void runSync(Player player, UUID id, String name, PlayerState s, int version,
                         Protocol.SyncRequest request, String startWorld, int prx, int prz)
            throws InterruptedException {
        Settings settings = plugin.settings();
        Scope scope = plugin.scopeFor(id);
        RegionRenderer renderer = plugin.renderer();
        RegionCache cache = renderer.cache(scope);
        DiscoveryStore discovery = plugin.discovery();
        boolean silent = request.silent();

        // 1. Worlds
        List<TrackedWorld> worlds = new ArrayList<>();
        if (request.syncAll()) {
            worlds.addAll(plugin.trackedWorlds());
        } else {
            Set<String> wanted = new HashSet<>();
            // An explicit target dimension wins; otherwise the wanted dimensions are the prefixes
            // of the keys the client reported.
            if (!request.targetDimension().isEmpty()) {
                wanted.add(request.targetDimension());
            } else {
                for (String key : request.clientMeta().keySet()) {
                    wanted.add(XaeroDimension.prefixOf(key));
                }
            }
            for (TrackedWorld w : plugin.trackedWorlds()) {
                for (String dim : wanted) {
                    if (XaeroDimension.matches(dim, w.world())) {
                        worlds.add(w);
                        break;
                    }
                }
            }
        }

        // With no matching tracked world, an error chat and a completed response with the
        // dimension-unavailable status are sent, even for silent requests.
        if (worlds.isEmpty()) {
            chat(player, s, version,
                    Component.translatable("evvevel.server.dim_not_available",
                            "Dimension '%s' map data not available.",
                            Component.text(request.targetDimension()),
                            Component.text("mapsync"),
                            Component.text(request.targetDimension())),
                    NamedTextColor.RED);
            send(player, s, version, Protocol.SYNC_RESPONSE,
                    Protocol.encodeSyncResponse(0, List.of(), true, Protocol.STATUS_DIM_NOT_AVAILABLE));
            return;
        }

        send(player, s, version, Protocol.SYNC_PROGRESS,
                Protocol.encodeSyncProgress(0, 0, "Preparing regions..."));

        // 2. Candidates near the player first.
        List<Candidate> candidates = new ArrayList<>();
        for (TrackedWorld w : worlds) {
            boolean sameWorld = w.name().equals(startWorld);
            for (Map.Entry<Long, RegionDiscovery> e : discovery.regions(w.name()).entrySet()) {
                RegionDiscovery d = e.getValue();
                // Regions hidden by the scope mask, or whose content stamp is 0, are never
                // candidates.
                if (scope.maskIsEmpty(d)) continue;
                int rx = DiscoveryStore.regionX(e.getKey());
                int rz = DiscoveryStore.regionZ(e.getKey());
                long stamp = renderer.contentStamp(w, rx, rz, d, scope);
                if (stamp == 0) continue;
                // Chebyshev distance in regions: player region (2, -1) and candidate (5, 1) give
                // max(3, 2) = 3. Other worlds get 1,000,000 so they sort after every same-world
                // region.
                int distance = sameWorld
                        ? Math.max(Math.abs(rx - prx), Math.abs(rz - prz))
                        : 1_000_000;
                candidates.add(new Candidate(w, rx, rz, d, stamp, distance));
            }
        }
        // List.sort is stable, so regions at equal distance keep the discovery map's iteration
        // order.
        candidates.sort(Comparator.comparingInt(Candidate::distance));

        // 3. Render the stale ones, nearest first, until the budget runs out.
        long deadline = System.currentTimeMillis() + settings.inlineBudgetSeconds * 1000L;
        int rendered = 0, deferred = 0;
        List<CompletableFuture<Boolean>> pending = new ArrayList<>();
        for (Candidate c : candidates) {
            checkAlive(s, version);
            if (renderer.isFresh(scope, c.world(), c.rx(), c.rz(), c.stamp())) continue;
            // Once the budget is spent, stale regions are only counted as deferred; step 4 still
            // sends whatever the cache holds for them.
            if (System.currentTimeMillis() > deadline) {
                deferred++;
                continue;
            }
            pending.add(renderer.ensureRendered(scope, c.world(), c.rx(), c.rz(), c.discovery(), c.stamp()));
            // Caps in-flight renders at twice renderThreads: with 4 threads, the loop drains after
            // 8 are queued.
            if (pending.size() >= settings.renderThreads * 2) rendered += drain(pending, deadline, s, version);
        }
        rendered += drain(pending, deadline, s, version);
        // The cache is saved only when at least one inline render finished.
        if (rendered > 0) cache.saveIfDirty(log::warning);

        // 4. Skip layers the client already has: same hash, or a client copy
        // at least as new as the cached one.
        List<Item> items = new ArrayList<>();
        int hashMatch = 0, tsSkip = 0;
        for (Candidate c : candidates) {
            for (RegionScanPass pass : c.world().passes()) {
                String key = c.world().key(pass.caveLayer(), c.rx(), c.rz());
                RegionCache.Entry entry = cache.get(key);
                // A layer with no cache entry has nothing to send.
                if (entry == null) continue;
                Protocol.ClientMeta meta = request.clientMeta().get(key);
                // Skipping needs a valid client hash; with an invalid one the layer is sent
                // whatever the timestamps say.
                if (meta != null && Protocol.isValidHash(meta.hash())) {
                    if (entry.crc32().equalsIgnoreCase(meta.hash())) {
                        hashMatch++;
                        continue;
                    }
                    // A client copy stamped 500 against a cached 480 is skipped; with equal stamps
                    // it is skipped too.
                    if (meta.timestampSeconds() >= entry.timestampSeconds()) {
                        tsSkip++;
                        continue;
                    }
                }
                items.add(new Item(c.world(), c.rx(), c.rz(), key, pass.caveLayer(), entry, c.distance()));
            }
        }

        // items keep candidate order, so the nearest regions are streamed first.
        int total = items.size();
        if (total == 0) {
            if (!silent) {
                chat(player, s, version,
                        Component.translatable("evvevel.server.map_uptodate", "Map already up to date.",
                                Component.text(hashMatch), Component.text(tsSkip)),
                        NamedTextColor.GREEN);
            }
            // The completed up-to-date response is sent even for silent requests; only the chat is
            // suppressed.
            send(player, s, version, Protocol.SYNC_RESPONSE,
                    Protocol.encodeSyncResponse(0, List.of(), true, Protocol.STATUS_UPTODATE));
            if (deferred > 0) {
                log.info(name + ": up to date for now, " + deferred
                        + " region(s) still rendering in the background.");
            }
            return;
        }
        if (!silent) {
            chat(player, s, version,
                    Component.translatable("evvevel.server.sync_start", "Downloading %s regions",
                            Component.text(total), Component.text(hashMatch), Component.text(tsSkip)),
                    PREFIX_COLOR);
        }
        send(player, s, version, Protocol.SYNC_PROGRESS,
                Protocol.encodeSyncProgress(0, total, "Sync started"));

        // 5. Stream them out.
        int maxPacket = Math.min(settings.maxPacketBytes, Protocol.MAX_PACKET_DATA_BYTES);
        List<Protocol.ChunkPart> batch = new ArrayList<>();
        int batchBytes = 0;
        int processed = 0, sent = 0, failed = 0;

        for (Item item : items) {
            checkAlive(s, version);
            byte[] zip;
            try {
                zip = Files.readAllBytes(cache.zipPath(item.key()));
            } catch (IOException e) {
                // A region whose zip cannot be read counts as processed and failed, which turns
                // the final status into partial.
                failed++;
                processed++;
                continue;
            }
            for (Protocol.ChunkPart part : Protocol.split(item.rx(), item.rz(), item.world().xaeroDim(),
                    zip, item.entry().timestampSeconds(), item.caveLayer())) {
                // A batch is flushed before a part would push it past maxPacket, and always keeps
                // at least one part: with a 30000-byte cap, a 25000-byte batch and an 8000-byte
                // part, 25000 bytes go out and the new batch starts at 8000.
                if (!batch.isEmpty() && batchBytes + part.data().length > maxPacket) {
                    flush(player, s, version, batch, false, Protocol.STATUS_OK, processed, total);
                    // Throttling happens after each intermediate flush; the final flush below is
                    // not throttled.
                    throttle(s, batchBytes, settings.speedLimitKbps);
                    batch = new ArrayList<>();
                    batchBytes = 0;
                }
                batch.add(part);
                batchBytes += part.data().length;
            }
            processed++;
            sent++;
        }
        String status = failed > 0 ? Protocol.STATUS_PARTIAL : Protocol.STATUS_OK;
        // The last flush always runs, even with an empty batch, because it carries complete=true
        // and the final status.
        flush(player, s, version, batch, true, status, total, total);

        // Partial syncs also count as completed.
        syncsCompleted.incrementAndGet();
        if (!silent) {
            if (failed > 0) {
                chat(player, s, version,
                        Component.translatable("evvevel.server.sync_partial",
                                "Map sync partially complete: sent %s regions, %s read failures (of %s planned)",
                                Component.text(sent), Component.text(failed), Component.text(total)),
                        NamedTextColor.RED);
            } else {
                chat(player, s, version,
                        Component.translatable("evvevel.server.sync_complete", "Map sync complete: sent %s updated regions",
                                Component.text(sent)),
                        NamedTextColor.GREEN);
            }
        }
        log.info(name + ": sent " + sent + " region layer(s) (" + hashMatch + " unchanged, "
                + tsSkip + " newer on client, " + rendered + " rendered inline, " + deferred + " deferred).");
    }

    /** Waits for the pending inline renders, bounded by the deadline. */
    private int drain(List<CompletableFuture<Boolean>> pending, long deadline, PlayerState s, int version)
            throws InterruptedException {
        int done = 0;
        for (CompletableFuture<Boolean> f : pending) {
            checkAlive(s, version);
            // Each future waits at least one second even past the deadline, so draining can
            // overrun the budget by about a second per pending render.
            long wait = Math.max(1000, deadline - System.currentTimeMillis());
            try {
                // The Boolean result is ignored; any normal completion counts as rendered.
                f.get(wait, TimeUnit.MILLISECONDS);
                done++;
            } catch (TimeoutException te) {
                // not counted; it finishes in the background
            } catch (ExecutionException ee) {
                log.log(Level.WARNING, "Inline render failed: " + ee.getCause());
            }
        }
        // Cleared so runSync can keep filling the same list after each drain.
        pending.clear();
        return done;
    }

    private void flush(Player player, PlayerState s, int version, List<Protocol.ChunkPart> batch,
                       boolean complete, String status, int processed, int total) {
        send(player, s, version, Protocol.SYNC_RESPONSE,
                Protocol.encodeSyncResponse(0, batch, complete, status));
        send(player, s, version, Protocol.SYNC_PROGRESS, complete
                ? Protocol.encodeSyncProgress(total, total, "completed")
                : Protocol.encodeSyncProgress(processed, total, "Sending regions " + processed + "/" + total));
    }

    /** Sleeps so the connection stays under speedLimitKbps over 1-second windows. */
    private static void throttle(PlayerState s, int bytes, int limitKbps) throws InterruptedException {
        // A limit of zero or less turns throttling off.
        if (limitKbps <= 0) return;
        long now = System.currentTimeMillis();
        // A new one-second window starts once the previous one is at least a second old.
        if (now - s.windowStart >= 1000) {
            s.windowStart = now;
            s.windowBytes = 0;
        }
        s.windowBytes += bytes;
        // The limit is read as KiB per second: 100 gives 102400 bytes per second, so 51200 bytes
        // allow 500 ms; if 200 ms have elapsed the thread sleeps 300 ms.
        long allowedMs = s.windowBytes * 1000L / (limitKbps * 1024L);
        long elapsed = now - s.windowStart;
        if (allowedMs > elapsed) Thread.sleep(allowedMs - elapsed);
    }

    private static void checkAlive(PlayerState s, int version) throws InterruptedException {
        // Either an interrupt or a newer version stops the worker; both end in the
        // InterruptedException caught quietly in startSync.
        if (Thread.currentThread().isInterrupted() || s.version != version) {
            throw new InterruptedException("superseded");
        }
    }

    // ---- delivery -----------------------------------------------------------

    /** Sends only while this sync is still current, and on the main thread. */
    private void send(Player player, PlayerState s, int version, String channel, byte[] payload) {
        // The version is checked when the task runs on the main thread, so packets queued before a
        // cancel or newer request are dropped.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (s.version == version && player.isOnline()) {
                player.sendPluginMessage(plugin, channel, payload);
            }
        });
    }

    private static final TextColor PREFIX_COLOR = TextColor.color(0xFFE55E);

    private void chat(Player player, PlayerState s, int version, Component body, TextColor color) {
        // Every chat line is the coloured prefix, a space and the body in the given colour,
        // delivered under the same version check as send.
        Component prefix = Component.translatable("evvevel.prefix", "[EvveVel]").color(PREFIX_COLOR);
        Component msg = prefix.append(Component.text(" ")).append(body.color(color));
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (s.version == version && player.isOnline()) player.sendMessage(msg);
        });
    }
}
