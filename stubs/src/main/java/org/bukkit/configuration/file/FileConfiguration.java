// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.configuration.file;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** A parsed YAML file; a path missing from the file is looked up in the defaults. */
public class FileConfiguration implements ConfigurationSection {

    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    /** Host-side: a view over parsed YAML mappings. */
    public FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The plugin asks only for direct children, so deep is not walked.
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : values.keySet()) keys.add(String.valueOf(key));
        return keys;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object own = find(values, path);
        Object def = find(defaults, path);
        Object v = own != null ? own : def;
        return v instanceof Map<?, ?> m ? new FileConfiguration(m, def instanceof Map<?, ?> d ? d : Map.of()) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    private Object get(String path) {
        Object v = find(values, path);
        return v != null ? v : find(defaults, path);
    }

    /** Walks the dotted path; YAML keys may be numbers or booleans, so they are compared as text. */
    private static Object find(Map<?, ?> root, String path) {
        Object node = root;
        for (String part : path.split("\\.", -1)) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = null;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (String.valueOf(e.getKey()).equals(part)) node = e.getValue();
            }
        }
        return node;
    }
}
