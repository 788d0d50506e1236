package lv.belvilix.evvevel.render;

import com.evvevel.XaeroWriter;
import com.evvevel.mca.ChunkMask;
import com.evvevel.mca.RegionConverterStandalone;
import com.evvevel.mca.convert.RegionConversionPipeline;
import com.evvevel.mca.convert.scan.RegionScanPass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lv.belvilix.evvevel.discovery.DiscoveryStore;
import lv.belvilix.evvevel.discovery.RegionDiscovery;
import lv.belvilix.evvevel.world.TrackedWorld;

/**
 * Prerenders discovered regions to Xaero {@code .zip} files, one cache per scope under the cache root.
 *
 * <p>A region is re-rendered only when its {@code contentStamp} (per scope) exceeds the stamp it was
 * last rendered for. Renders run on a dedicated low-priority pool with in-flight coalescing.
 */
public final class RegionRenderer {

    private final Logger log;
    private final DiscoveryStore discovery;
    private final Path cacheRoot;
    private final ExecutorService pool;

    private final Map<String, RegionCache> caches = new ConcurrentHashMap<>();
    /** scopeId|regionKey -> in-flight render. Extra callers for the same region attach here. */
    private final Map<String, CompletableFuture<Boolean>> inFlight = new ConcurrentHashMap<>();

    private final AtomicInteger renderedTotal = new AtomicInteger();
    private final AtomicLong lastCycleAt = new AtomicLong();
    private final AtomicInteger lastCycleCount = new AtomicInteger();

    private volatile boolean shuttingDown;

    public RegionRenderer(Logger log, DiscoveryStore discovery, Path cacheRoot, int threads) {
        this.log = log;
        this.discovery = discovery;
        this.cacheRoot = cacheRoot;
        // At least one thread is used, even when threads is zero or negative.
        int n = Math.max(1, threads);
        this.pool = Executors.newFixedThreadPool(n, r -> {
            Thread t = new Thread(r, "evvevel-render");
            // A daemon thread means the pool never keeps the JVM alive.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            return t;
        });
    }

    public RegionCache cache(Scope scope) {
        // There is one cache per scope id. It is read from disk on the first request for that id.
        return caches.computeIfAbsent(scope.id(), id -> {
            RegionCache c = new RegionCache(cacheRoot.resolve(id));
            c.load(msg -> log.warning(msg));
            return c;
        });
    }

    public Collection<RegionCache> loadedCaches() {
        return caches.values();
    }

    public int renderedTotal() {
        return renderedTotal.get();
    }

    public long lastCycleAt() {
        return lastCycleAt.get();
    }

    public int lastCycleCount() {
        return lastCycleCount.get();
    }

    public int inFlightCount() {
        return inFlight.size();
    }

    /** Region key: {@code <xaeroDim>/<rx>_<rz>} (no zip extension). */
    public static String regionKey(TrackedWorld world, int rx, int rz) {
        // For example, rx=-1 and rz=3 give "<xaeroDim>/-1_3".
        return world.xaeroDim() + "/" + rx + "_" + rz;
    }

    /**
     * The freshness stamp for {@code (world, rx, rz)} in {@code scope}: the max of the MCA file's
     * mtime (in seconds) and the scope's discovery stamp. Returns 0 if the MCA's mtime can't be read
     * (nothing to render).
     */
    public long contentStamp(TrackedWorld world, int rx, int rz, RegionDiscovery d, Scope scope) {
        long mtime;
        try {
            // Milliseconds are truncated to whole seconds, e.g. 1700000000999 ms becomes
            // 1700000000.
            mtime = Files.getLastModifiedTime(world.mcaPath(rx, rz)).toMillis() / 1000L;
        } catch (IOException e) {
            // A missing or unreadable MCA gives 0, and renderCycle skips that stamp.
            return 0L;
        }
        return Math.max(mtime, scope.stamp(d));
    }

    /** True if {@code scope}'s output for the region is already rendered at-or-after {@code contentStamp}. */
    public boolean isFresh(Scope scope, TrackedWorld world, int rx, int rz, long contentStamp) {
        return cache(scope).renderedStamp(regionKey(world, rx, rz)) >= contentStamp;
    }

    /**
     * Render (asynchronously) the region for {@code scope}. A second call for the same scope and
     * region while a render is running joins that render. The future completes true when at least
     * one layer was written, false otherwise or when shutting down.
     */
    public CompletableFuture<Boolean> ensureRendered(Scope scope, TrackedWorld world, int rx, int rz,
                                                     RegionDiscovery d, long contentStamp) {
        // After shutdown, no work is submitted to the pool and callers get false at once.
        if (shuttingDown) return CompletableFuture.completedFuture(false);
        String flightKey = scope.id() + "|" + regionKey(world, rx, rz);
        // A second caller receives the existing future. Its own contentStamp and discovery are not
        // used.
        CompletableFuture<Boolean> f = inFlight.computeIfAbsent(flightKey, k -> CompletableFuture.supplyAsync(
                () -> render(scope, world, rx, rz, scope.mask(d), contentStamp), pool));
        // The entry is removed on success and on failure alike, so a later call starts a new
        // render. It is attached once computeIfAbsent has returned: a render that has already
        // ended runs it at once, which inside computeIfAbsent could not remove the entry.
        f.whenComplete((r, t) -> inFlight.remove(flightKey, f));
        return f;
    }

    /** Converts the region with the given mask and writes one zip per non-empty layer. */
    private boolean render(Scope scope, TrackedWorld world, int rx, int rz, ChunkMask mask, long contentStamp) {
        RegionCache cache = cache(scope);
        String regionKey = regionKey(world, rx, rz);
        Path mca = world.mcaPath(rx, rz);
        List<RegionScanPass> passes = world.passes();
        List<RegionConverterStandalone.LayerConvertedRegion> layers;
        try {
            // A missing MCA yields no layers. Every layer's zip is then removed below and the
            // region is still marked rendered.
            layers = !Files.exists(mca) ? List.of()
                    : RegionConversionPipeline.convertMulti(mca, rx, rz, world.typeInfo(), passes,
                    BlockPropertyResolver.INSTANCE, mask);
        } catch (IOException | RuntimeException e) {
            // Returning before setRenderedStamp leaves the stamp stale, so the next cycle retries.
            log.log(Level.WARNING, "Render failed for " + regionKey + " (" + scope.id() + "): " + e);
            return false;
        }
        long now = System.currentTimeMillis() / 1000L;
        boolean any = false;
        for (int i = 0; i < passes.size(); i++) {
            RegionScanPass pass = passes.get(i);
            String key = world.key(pass.caveLayer(), rx, rz);
            // Passes and layers are matched by index. A pass with no matching layer counts as
            // empty.
            RegionConverterStandalone.LayerConvertedRegion layer = i < layers.size() ? layers.get(i) : null;
            if (layer == null || layer.xaeroData() == null || layer.xaeroData().length == 0) {
                // An empty layer drops any zip left over from an earlier render of that key.
                cache.remove(key);
                continue;
            }
            try {
                // Surface layers go to <root>/<xaeroDim>, and cave layers to
                // <root>/<xaeroDim>/caves/<caveLayer>.
                Path outDir = pass.isSurfaceLayer()
                        ? cache.root().resolve(world.xaeroDim())
                        : cache.root().resolve(world.xaeroDim()).resolve("caves")
                        .resolve(String.valueOf(pass.caveLayer()));
                XaeroWriter.RegionWriteResult written = XaeroWriter.writeRegionFile(outDir,
                        new RegionConverterStandalone.ConvertedRegion(rx, rz, layer.xaeroData()));
                RegionCache.Entry previous = cache.get(key);
                // Example: previous ts=100 and now=100. The same crc keeps 100, and a changed crc
                // gives 101.
                long ts = now;
                if (previous != null) {
                    // keep the clock sane: same bytes -> same timestamp; changed bytes -> strictly newer than the last one
                    ts = previous.crc32().equals(written.crc32Hash())
                            ? previous.timestampSeconds() : Math.max(now, previous.timestampSeconds() + 1);
                }
                cache.put(key, new RegionCache.Entry(ts, written.crc32Hash(), contentStamp,
                        Files.size(written.path())));
                any = true;
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not write " + key + " (" + scope.id() + "): " + e);
                // Layers already written in this call keep their new entries.
                return false; // leave stamp stale so the next cycle retries
            }
        }
        // The stamp is set only after every layer is handled. It records the stamp passed in, not
        // a freshly read one.
        cache.setRenderedStamp(regionKey, contentStamp);
        renderedTotal.incrementAndGet();
        // This is false when every layer was empty, even though the region is now marked rendered.
        return any;
    }

    /**
     * One render sweep: drain each world's dirty-region signal, then render stale regions for every
     * scope and wait for them. Finishes by flushing dirty indexes. Returns the number of renders started.
     */
    public int renderCycle(Collection<TrackedWorld> worlds, Collection<Scope> scopes, Consumer<String> info) {
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        for (TrackedWorld world : worlds) {
            // The drained signal is not used. Every discovered region of the world is checked
            // below anyway.
            discovery.drainDirtyRegions(world.name());

            for (Map.Entry<Long, RegionDiscovery> e : discovery.regions(world.name()).entrySet()) {
                int rx = DiscoveryStore.regionX(e.getKey());
                int rz = DiscoveryStore.regionZ(e.getKey());
                RegionDiscovery d = e.getValue();
                for (Scope scope : scopes) {
                    if (scope.maskIsEmpty(d)) continue;
                    long stamp = contentStamp(world, rx, rz, d, scope);
                    // A stamp of 0 means the MCA mtime could not be read.
                    if (stamp == 0L || isFresh(scope, world, rx, rz, stamp)) continue;
                    futures.add(ensureRendered(scope, world, rx, rz, d, stamp));
                }
            }
        }
        for (CompletableFuture<Boolean> f : futures) {
            try {
                // Exceptions arrive here wrapped in CompletionException, which is a
                // RuntimeException.
                f.join();
            } catch (RuntimeException ignored) {
                // the render stamp stays stale, so the region is retried next cycle
            }
        }
        // Indexes are flushed only after all renders are joined, so they include this cycle's
        // entries.
        for (RegionCache c : caches.values()) c.saveIfDirty(msg -> log.warning(msg));
        lastCycleAt.set(System.currentTimeMillis() / 1000L);
        // This counts renders requested, including joined in-flight ones and ones that returned
        // false.
        lastCycleCount.set(futures.size());
        if (!futures.isEmpty()) {
            info.accept("Render cycle: " + futures.size() + " region(s) refreshed across "
                    + scopes.size() + " scope(s).");
        }
        return futures.size();
    }

    /** Wipe every loaded scope's zips + render stamps so the regions are rendered again. */
    public void invalidateAll() {
        // Only caches loaded in memory are wiped. A scope never loaded keeps its files on disk.
        for (RegionCache c : caches.values()) {
            c.clear();
            c.saveIfDirty(msg -> log.warning(msg));
        }
    }

    public void saveIndexes() {
        for (RegionCache c : caches.values()) c.saveIfDirty(msg -> log.warning(msg));
    }

    public void shutdown() {
        shuttingDown = true;
        pool.shutdown();
        try {
            // Queued and running renders get up to 30 seconds, then they are interrupted.
            if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Renders that shutdownNow dropped from the queue never run; their callers get false, as
        // promised when shutting down, instead of waiting on them for ever.
        inFlight.values().forEach(f -> f.complete(false));
        // Indexes are saved after the pool stops, so entries from the final renders are persisted.
        saveIndexes();
    }
}
