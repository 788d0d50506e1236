// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {

    /** The name from plugin.yml. */
    String getName();

    /** The plugin's logger. */
    Logger getLogger();

    /** Whether the plugin is enabled. */
    boolean isEnabled();

    /** The plugin's own folder, {@code plugins/<name>/}. */
    File getDataFolder();
}
