// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit;

/** A position in a world. */
public final class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    /** A position at x, y, z in the world. */
    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The world this position is in. */
    public World getWorld() {
        return world;
    }

    /** The block x coordinate (floor of x). */
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    /** The block z coordinate (floor of z). */
    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
