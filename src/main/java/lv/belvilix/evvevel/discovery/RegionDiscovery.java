package lv.belvilix.evvevel.discovery;

import com.evvevel.mca.ChunkMask;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Record of which of a region's {@value #CHUNKS} chunks are known, kept three ways:
 * <ul>
 *   <li>seeded marks ({@link #markSeeded}), shared by every player;</li>
 *   <li>per-player marks ({@link #mark});</li>
 *   <li>the union of all marks.</li>
 * </ul>
 * Each view keeps the time of its last change. {@link #snapshot} and {@link #fromSnapshot}
 * convert to and from a plain form.
 */
public final class RegionDiscovery {

    /** Chunks in a region's claim mask: one 32x32 bit each. */
    public static final int CHUNKS = 1024;

    /** Bit index within a region's mask — the claim-mask layout, {@code (localX<<5)|localZ}. */
    public static int index(int localX, int localZ) {
        // Masking keeps the result in 0..1023 and wraps out-of-range coordinates, for example
        // localX 3, localZ 5 gives (3<<5)|5 = 101, and localX -1 becomes 31.
        return ((localX & 31) << 5) | (localZ & 31);
    }

    /**
     * The union is always a superset of seeded and of every player set, so isEmpty and unionCount
     * read it alone.
     */
    private final BitSet union = new BitSet(CHUNKS);
    private final BitSet seeded = new BitSet(CHUNKS);
    private final Map<UUID, BitSet> byPlayer = new HashMap<>();
    private final Map<UUID, Long> playerStamp = new HashMap<>();
    private long unionStamp; // time a chunk was last added to the union
    private long seededStamp;

    /** Records a chunk for one player and adds it to the union. Returns true if the player
     *  did not have the chunk recorded yet. */
    public synchronized boolean mark(UUID player, int index, long nowSeconds) {
        BitSet bits = byPlayer.computeIfAbsent(player, k -> new BitSet(CHUNKS));
        // A repeated mark changes nothing and leaves the player's stamp at the time that chunk was
        // first recorded for them.
        if (bits.get(index)) return false;
        bits.set(index);
        playerStamp.put(player, nowSeconds);
        // unionStamp moves only when the union gains a bit, not when a chunk already held by
        // another player or the seed is marked again.
        if (!union.get(index)) {
            union.set(index);
            unionStamp = nowSeconds;
        }
        return true;
    }

    /** Records a seeded chunk, visible to every player, and adds it to the union. Returns true
     *  if the chunk was not seeded yet. */
    public synchronized boolean markSeeded(int index, long nowSeconds) {
        if (seeded.get(index)) return false;
        seeded.set(index);
        seededStamp = nowSeconds;
        // Seeded chunks belong to the union too.
        if (!union.get(index)) {
            union.set(index);
            unionStamp = nowSeconds;
        }
        return true;
    }

    public synchronized boolean isEmpty() { return union.isEmpty(); }
    public synchronized int unionCount() { return union.cardinality(); }
    public synchronized int seededCount() { return seeded.cardinality(); }
    public synchronized int playerCount(UUID player) {
        BitSet bits = byPlayer.get(player);
        return bits == null ? 0 : bits.cardinality();
    }
    /** True once the player has any chunk of their own recorded. */
    public synchronized boolean hasPlayerData(UUID player) {
        BitSet bits = byPlayer.get(player);
        return bits != null && !bits.isEmpty();
    }

    /**
     * The mask reads its bitset outside the lock, so it gets a private copy that later marks
     * cannot change.
     */
    public synchronized ChunkMask unionMask() { return of((BitSet) union.clone()); }

    public synchronized ChunkMask playerMask(UUID player) {
        // Clone first so or() does not write the player's chunks into the shared seeded set.
        BitSet bits = (BitSet) seeded.clone();
        BitSet own = byPlayer.get(player);
        if (own != null) bits.or(own);
        return of(bits);
    }

    /** True when neither the seed nor the player has any recorded chunk. */
    public synchronized boolean playerMaskIsEmpty(UUID player) {
        BitSet own = byPlayer.get(player);
        return seeded.isEmpty() && (own == null || own.isEmpty());
    }

    /** Time a chunk was last added to the union. */
    public synchronized long unionStamp() { return unionStamp; }

    /** Latest of the player's own mark time and the seed's mark time. */
    public synchronized long playerStamp(UUID player) {
        Long s = playerStamp.get(player);
        // A player with no own marks gets seededStamp, since a missing stamp counts as 0.
        return Math.max(seededStamp, s == null ? 0L : s);
    }

    private static ChunkMask of(BitSet bits) {
        return (x, z) -> bits.get(index(x, z));
    }

    /** A point-in-time copy of the discovery; players without marks are left out. */
    public synchronized Snapshot snapshot() {
        Map<UUID, byte[]> players = new HashMap<>();
        Map<UUID, Long> stamps = new HashMap<>();
        for (Map.Entry<UUID, BitSet> e : byPlayer.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            players.put(e.getKey(), toBytes(e.getValue()));
            stamps.put(e.getKey(), playerStamp.getOrDefault(e.getKey(), 0L));
        }
        return new Snapshot(toBytes(union), unionStamp, toBytes(seeded), seededStamp, players, stamps);
    }

    /**
     * The instance is not shared until returned, so it is filled without locking. The union is
     * restored as stored, not rebuilt from the other sets.
     */
    static RegionDiscovery fromSnapshot(Snapshot s) {
        RegionDiscovery d = new RegionDiscovery();
        d.union.or(BitSet.valueOf(s.union()));
        d.unionStamp = s.unionStamp();
        d.seeded.or(BitSet.valueOf(s.seeded()));
        d.seededStamp = s.seededStamp();
        for (Map.Entry<UUID, byte[]> e : s.players().entrySet()) {
            d.byPlayer.put(e.getKey(), BitSet.valueOf(e.getValue()));
            // A player present without a stamp gets 0.
            d.playerStamp.put(e.getKey(), s.playerStamps().getOrDefault(e.getKey(), 0L));
        }
        return d;
    }

    /** Exact {@link #CHUNKS}-bit image — {@code toByteArray} drops trailing zero bytes, so the
     *  result is padded to a fixed length. */
    private static byte[] toBytes(BitSet bits) {
        byte[] raw = bits.toByteArray();
        // 1024 bits is 128 bytes. With only bit 0 set, raw is 1 byte and is zero-padded to 128.
        if (raw.length == CHUNKS / 8) return raw;
        byte[] fixed = new byte[CHUNKS / 8];
        System.arraycopy(raw, 0, fixed, 0, Math.min(raw.length, fixed.length));
        return fixed;
    }

    /** Plain form: raw bitset bytes plus every timestamp. */
    public record Snapshot(byte[] union, long unionStamp, byte[] seeded, long seededStamp,
                           Map<UUID, byte[]> players, Map<UUID, Long> playerStamps) {}
}
