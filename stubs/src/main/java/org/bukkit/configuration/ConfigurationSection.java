// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.configuration;

import java.util.Set;

/** A tree of configuration values, addressed by dotted paths such as {@code render.threads}. */
public interface ConfigurationSection {

    /** The direct children's keys in file order; {@code deep} is not walked by this stand-in. */
    Set<String> getKeys(boolean deep);

    /** The section at the path, or null if that is not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** The value at the path as text, or null. */
    String getString(String path);

    /** The value at the path as text, or {@code def}. */
    String getString(String path, String def);

    /** The boolean at the path, or {@code def}. */
    boolean getBoolean(String path, boolean def);

    /** The number at the path as an int, or {@code def}. */
    int getInt(String path, int def);

    /** The number at the path as a long, or {@code def}. */
    long getLong(String path, long def);

    /** Whether the path has a value, in the file or in the defaults. */
    boolean contains(String path);
}
