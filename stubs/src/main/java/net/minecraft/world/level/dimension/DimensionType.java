// Stand-in for Minecraft internals: only what EvveVel calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Dimension facts; here only where a dimension is stored. */
public final class DimensionType {

    private DimensionType() {}

    /** The folder a dimension's data lives in, under the level's root folder. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path levelRoot) {
        return switch (dimension.toString()) {
            case "minecraft:overworld" -> levelRoot;
            case "minecraft:the_nether" -> levelRoot.resolve("DIM-1");
            case "minecraft:the_end" -> levelRoot.resolve("DIM1");
            default -> levelRoot.resolve("dimensions").resolve(dimension.namespace()).resolve(dimension.path());
        };
    }
}
