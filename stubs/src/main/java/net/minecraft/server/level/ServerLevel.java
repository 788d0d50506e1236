// Stand-in for Minecraft internals: only what EvveVel calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The server's side of a world. */
public final class ServerLevel extends Level {

    private final ResourceKey<Level> dimension;

    /** Host-side: made by the server's world. */
    public ServerLevel(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** The dimension's key, e.g. {@code minecraft:the_nether}. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
