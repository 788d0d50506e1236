package lv.belvilix.evvevel.render;

import com.evvevel.mca.ChunkMask;

import java.util.UUID;

import lv.belvilix.evvevel.discovery.RegionDiscovery;

/**
 * A render domain over the coverage map.
 *
 * <ul>
 *   <li>{@link #SHARED} — the union across all players.</li>
 *   <li>{@link #of(UUID)} — one player's own discovery mask: the same geometry, cut to what that
 *       player has seen.</li>
 * </ul>
 */
public record Scope(String id, UUID player) {

    /** The union scope. */
    public static final Scope SHARED = new Scope("shared", null);

    public static Scope of(UUID player) {
        // The UUID string becomes the scope id, which is also the cache directory name under the
        // cache root.
        return new Scope(player.toString(), player);
    }

    public boolean isShared() {
        // A null player alone marks a scope as shared, whatever its id.
        return player == null;
    }

    /** The discovery mask for this scope — the union for {@link #SHARED}, one player's mask otherwise. */
    public ChunkMask mask(RegionDiscovery discovery) {
        return isShared() ? discovery.unionMask() : discovery.playerMask(player);
    }

    /** True when this scope has discovered nothing in the region. */
    public boolean maskIsEmpty(RegionDiscovery discovery) {
        // The shared scope uses the discovery's own isEmpty, not a mask check.
        return isShared() ? discovery.isEmpty() : discovery.playerMaskIsEmpty(player);
    }

    /** The freshness stamp for this scope: union stamp for {@link #SHARED}, the player's own otherwise. */
    public long stamp(RegionDiscovery discovery) {
        return isShared() ? discovery.unionStamp() : discovery.playerStamp(player);
    }
}
