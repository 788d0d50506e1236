package com.evvevel.mca;

/**
 * Per-chunk selection predicate used to restrict region operations to a subset of chunks.
 *
 * <p>Coordinates are region-local chunk coordinates.
 */
@FunctionalInterface
public interface ChunkMask {

    /** A mask that selects every chunk. */
    ChunkMask ALL = (localX, localZ) -> true;

    /** @return {@code true} if the chunk at region-local coordinates {@code (localX, localZ)} is selected */
    boolean includes(int localX, int localZ);
}
