// Stand-in for Minecraft internals: only what EvveVel calls.
package net.minecraft.resources;

/** A typed {@code namespace:path} key. */
public final class ResourceKey<T> {

    private final String namespace;
    private final String path;

    /** Host-side: a key such as {@code minecraft} / {@code overworld}. */
    public ResourceKey(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The part before the colon. */
    public String namespace() {
        return namespace;
    }

    /** The part after the colon. */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
