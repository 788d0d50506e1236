// Stand-in for the Paper API: only what EvveVel calls.
package io.papermc.paper.plugin.configuration;

/** What a plugin's plugin.yml says about it. */
public interface PluginMeta {

    /** The plugin's name. */
    String getName();

    /** The plugin's version. */
    String getVersion();
}
