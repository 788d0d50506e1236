// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** Base class of a plugin's main class; the server creates it, then enables it. */
public abstract class JavaPlugin implements Plugin {

    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private volatile boolean enabled;
    private volatile FileConfiguration config;

    /** Host-side setup; package-private, so the server calls it reflectively. */
    final void init(PluginMeta meta, File dataFolder, ClassLoader loader, Logger logger,
            Map<String, PluginCommand> commands) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
        this.commands = commands;
    }

    /** Host-side: the state flips first, so onEnable and onDisable already see the new one. */
    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** Called when the plugin is enabled. */
    public void onEnable() {
    }

    /** Called when the plugin is disabled. */
    public void onDisable() {
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plugin jar has no config.yml");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Re-reads config.yml from the data folder, with the jar's copy as defaults.
     *
     * @throws RuntimeException when the file is not valid YAML or not a mapping
     */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream defaults = loader.getResourceAsStream("config.yml")) {
            config = new FileConfiguration(file.exists() ? parse(new FileInputStream(file)) : Map.of(),
                    defaults != null ? parse(defaults) : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<?, ?> parse(InputStream yaml) throws IOException {
        try (yaml) {
            // Broken YAML throws snakeyaml's YAMLException; the caller decides what to keep.
            Object top = new Yaml().load(yaml);
            if (top == null) return Map.of();
            if (top instanceof Map<?, ?> map) return map;
            throw new IllegalArgumentException("config.yml is not a YAML mapping");
        }
    }

    /** The configuration, loaded on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** What plugin.yml says about the plugin. */
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public String getName() {
        return meta.getName();
    }
}
