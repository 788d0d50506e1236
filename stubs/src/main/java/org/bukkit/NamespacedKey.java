// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit;

/** A {@code namespace:key} identifier. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** A key in the given namespace. */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** The part before the colon. */
    public String getNamespace() {
        return namespace;
    }

    /** The part after the colon. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
