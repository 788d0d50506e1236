// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit;

import java.io.File;

/** A loaded world (dimension). */
public interface World {

    /** The kind of dimension. */
    enum Environment { NORMAL, NETHER, THE_END }

    /** The world's name, also its folder name. */
    String getName();

    /** The folder the world is stored in. */
    File getWorldFolder();

    /** Whether the dimension has sky light. */
    boolean hasSkyLight();

    /** Whether the dimension has a bedrock ceiling. */
    boolean hasCeiling();

    /** The lowest block height. */
    int getMinHeight();

    /** The height above the highest block (exclusive top). */
    int getMaxHeight();

    /** The height portals and chorus fruit stay under. */
    int getLogicalHeight();

    /** The dimension's key, e.g. {@code minecraft:overworld}. */
    NamespacedKey getKey();

    /** The kind of dimension. */
    Environment getEnvironment();

    /** Writes the world's loaded chunks to disk. */
    void save();
}
