package lv.belvilix.evvevel.discovery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Every tracked world's discovery: a live map from a packed region key to its
 * {@link RegionDiscovery}, one file per world under the store's folder.
 *
 * <p>The main thread marks while the render and sync threads read, so the maps are concurrent and
 * each {@link RegionDiscovery} locks itself. A mark that changes something marks the world dirty
 * for {@link #saveDirty} and adds its region to the set {@link #drainDirtyRegions} hands out.
 */
public final class DiscoveryStore {

    /** File layout version, the first int of every discovery file. */
    private static final int FORMAT = 1;

    private final Path dir;
    private final Map<String, Map<Long, RegionDiscovery>> worlds = new ConcurrentHashMap<>();
    private final Set<String> dirtyWorlds = ConcurrentHashMap.newKeySet();
    /** Mutated only inside compute/remove, which lock the world's entry. */
    private final Map<String, Set<Long>> dirtyRegions = new ConcurrentHashMap<>();

    public DiscoveryStore(Path dir) {
        this.dir = dir;
    }

    /** Region x of a packed region key. */
    public static int regionX(long key) {
        return (int) (key >> 32);
    }

    /** Region z of a packed region key. */
    public static int regionZ(long key) {
        return (int) key;
    }

    private static long key(int regionX, int regionZ) {
        // The low half is masked so a negative z does not fill the x half with ones.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    /** The world's live region map; empty for a world that was never loaded. */
    public Map<Long, RegionDiscovery> regions(String world) {
        Map<Long, RegionDiscovery> regions = worlds.get(world);
        return regions == null ? Map.of() : regions;
    }

    /** Records a chunk for a player. @return true if the player had not discovered it yet */
    public boolean mark(String world, UUID player, int chunkX, int chunkZ, long nowSeconds) {
        long key = key(chunkX >> 5, chunkZ >> 5);
        return changed(world, key, region(world, key).mark(player, RegionDiscovery.index(chunkX, chunkZ), nowSeconds));
    }

    /** Records a seeded chunk, visible to every player. @return true if it was not seeded yet */
    public boolean markSeeded(String world, int chunkX, int chunkZ, long nowSeconds) {
        long key = key(chunkX >> 5, chunkZ >> 5);
        return changed(world, key, region(world, key).markSeeded(RegionDiscovery.index(chunkX, chunkZ), nowSeconds));
    }

    private RegionDiscovery region(String world, long key) {
        return worlds.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).computeIfAbsent(key, k -> new RegionDiscovery());
    }

    private boolean changed(String world, long key, boolean changed) {
        if (changed) {
            markDirty(world);
            dirtyRegions.compute(world, (w, set) -> {
                Set<Long> s = set == null ? new HashSet<>() : set;
                s.add(key);
                return s;
            });
        }
        return changed;
    }

    /** The regions that changed since the last call, which clears them. */
    public Set<Long> drainDirtyRegions(String world) {
        Set<Long> drained = dirtyRegions.remove(world);
        return drained == null ? Set.of() : drained;
    }

    /** Makes the next {@link #saveDirty} write this world, changed or not. */
    public void markDirty(String world) {
        dirtyWorlds.add(world);
    }

    /** True once any region of the world holds a mark. */
    public boolean hasData(String world) {
        for (RegionDiscovery d : regions(world).values()) {
            if (!d.isEmpty()) return true;
        }
        return false;
    }

    /** Whether the world has a discovery file on disk. */
    public boolean hasFile(String world) {
        return Files.exists(file(world));
    }

    private Path file(String world) {
        return dir.resolve(world + ".dat");
    }

    /**
     * Replaces the world's map with its file's content: an empty map when there is no file, and
     * when the file cannot be read (with a warning).
     */
    public void load(String world, Consumer<String> warn) {
        Map<Long, RegionDiscovery> regions = new ConcurrentHashMap<>();
        Path file = file(world);
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                if (in.readInt() != FORMAT) throw new IOException("unknown format");
                for (int r = in.readInt(); r > 0; r--) {
                    long key = in.readLong();
                    byte[] union = bits(in);
                    long unionStamp = in.readLong();
                    byte[] seeded = bits(in);
                    long seededStamp = in.readLong();
                    Map<UUID, byte[]> players = new HashMap<>();
                    Map<UUID, Long> stamps = new HashMap<>();
                    for (int p = in.readInt(); p > 0; p--) {
                        UUID id = new UUID(in.readLong(), in.readLong());
                        players.put(id, bits(in));
                        stamps.put(id, in.readLong());
                    }
                    regions.put(key, RegionDiscovery.fromSnapshot(new RegionDiscovery.Snapshot(
                            union, unionStamp, seeded, seededStamp, players, stamps)));
                }
            } catch (IOException | RuntimeException e) {
                warn.accept("Could not read discovery of '" + world + "' from " + file + ": " + e
                        + "; starting it empty.");
                regions.clear();
            }
        }
        worlds.put(world, regions);
    }

    private static byte[] bits(DataInputStream in) throws IOException {
        byte[] b = new byte[RegionDiscovery.CHUNKS / 8];
        in.readFully(b);
        return b;
    }

    /** Writes the worlds marked dirty; a world whose write fails stays dirty. */
    public void saveDirty(Consumer<String> warn) {
        for (String world : Set.copyOf(dirtyWorlds)) {
            // Removed before writing, so a mark made during the write dirties the world again.
            dirtyWorlds.remove(world);
            if (!save(world, warn)) dirtyWorlds.add(world);
        }
    }

    /** Writes every loaded world. */
    public void saveAll(Consumer<String> warn) {
        dirtyWorlds.addAll(worlds.keySet());
        saveDirty(warn);
    }

    private boolean save(String world, Consumer<String> warn) {
        Path file = file(world);
        Path tmp = dir.resolve(world + ".dat.tmp");
        try {
            Files.createDirectories(dir);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                Map<Long, RegionDiscovery> regions = Map.copyOf(regions(world));
                out.writeInt(FORMAT);
                out.writeInt(regions.size());
                for (Map.Entry<Long, RegionDiscovery> e : regions.entrySet()) {
                    RegionDiscovery.Snapshot s = e.getValue().snapshot();
                    out.writeLong(e.getKey());
                    out.write(s.union());
                    out.writeLong(s.unionStamp());
                    out.write(s.seeded());
                    out.writeLong(s.seededStamp());
                    out.writeInt(s.players().size());
                    for (Map.Entry<UUID, byte[]> p : s.players().entrySet()) {
                        out.writeLong(p.getKey().getMostSignificantBits());
                        out.writeLong(p.getKey().getLeastSignificantBits());
                        out.write(p.getValue());
                        out.writeLong(s.playerStamps().get(p.getKey()));
                    }
                }
            }
            // Readers see the old file or the whole new one, never half of it.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            warn.accept("Could not save discovery of '" + world + "' to " + file + ": " + e);
            return false;
        }
    }
}
