// Stand-in for Minecraft internals: only what EvveVel calls.
package net.minecraft.world.level;

/** A world inside the game. */
public abstract class Level {
}
