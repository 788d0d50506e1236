// Server stand-in: a world folder of the server, with Minecraft's facts for its dimension.
package org.bukkit.craftbukkit;

import java.io.File;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/** A world stored in the server folder under its name: a vanilla dimension, or one loaded later. */
public final class CraftWorld implements World {

    private final CraftServer server;
    private final String name;
    private final Environment env;
    private final NamespacedKey key;
    private final ServerLevel handle;

    CraftWorld(CraftServer server, String name, Environment env) {
        this(server, name, env, switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
        });
    }

    /** A world keyed {@code minecraft:<path>}, as a server keys a world that it loads later. */
    CraftWorld(CraftServer server, String name, Environment env, String path) {
        this.server = server;
        this.name = name;
        this.env = env;
        this.key = new NamespacedKey("minecraft", path);
        this.handle = new ServerLevel(new ResourceKey<>("minecraft", path));
    }

    /** The internal world behind this one. */
    public ServerLevel getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getWorldFolder() {
        return server.dir.resolve(name).toFile();
    }

    @Override
    public boolean hasSkyLight() {
        return env == Environment.NORMAL;
    }

    @Override
    public boolean hasCeiling() {
        return env == Environment.NETHER;
    }

    @Override
    public int getMinHeight() {
        return env == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return env == Environment.NORMAL ? 320 : 256;
    }

    @Override
    public int getLogicalHeight() {
        return switch (env) {
            case NORMAL -> 384;
            case NETHER -> 128;
            case THE_END -> 256;
        };
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public Environment getEnvironment() {
        return env;
    }

    @Override
    public void save() {
        // Nothing is simulated in memory: the region files on disk already are the world.
        server.out.println("[server] Saved world '" + name + "'");
    }
}
