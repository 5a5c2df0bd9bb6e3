// Stand-in for the Bukkit API (not the real server): a tree of values addressed by dotted paths,
// with defaults that the one-argument getters fall back on.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }
    public ConfigurationSection getDefaults() { return root.defaults; }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(path, value);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root.defaults != null && root.defaults != this) {
            return root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // Unlike Bukkit's MemorySection, which stores a Map value as it is, this stub turns a
            // Map into a nested section, so getConfigurationSection finds it at once.
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> m ? toSection(path, m) : value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = createSection(head);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    private ConfigurationSection toSection(String key, Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            set(path, new LinkedHashMap<>());
            return getConfigurationSection(path);
        }
        ConfigurationSection section = new ConfigurationSection(root, fullPath.isEmpty() ? path : fullPath + "." + path);
        map.put(path, section);
        return section;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path, null) != null; }

    public ConfigurationSection getConfigurationSection(String path) {
        // Bukkit makes a new empty section when only the defaults hold one; this stub returns the
        // defaults' own section, so writes to it change the defaults.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /**
     * Unlike Bukkit, which adds the defaults' keys when copyDefaults is set, this stub lists only
     * the keys held in this section.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public String getString(String path) { return getString(path, (String) defaultOf(path, String.class)); }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, ((Number) defaultOf(path, Number.class, 0)).intValue()); }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) { return getLong(path, ((Number) defaultOf(path, Number.class, 0)).longValue()); }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, ((Number) defaultOf(path, Number.class, 0)).doubleValue()); }

    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, (Boolean) defaultOf(path, Boolean.class, false)); }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) { return getList(path, (List<?>) defaultOf(path, List.class)); }

    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    /** The list's strings and numbers as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) if (o instanceof Number n) result.add(n.intValue());
        }
        return result;
    }

    private Object defaultOf(String path, Class<?> type) { return defaultOf(path, type, null); }

    private Object defaultOf(String path, Class<?> type, Object fallback) {
        ConfigurationSection d = root.defaults;
        if (d == null || d == this) return fallback;
        Object value = d.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
        return type.isInstance(value) ? value : fallback;
    }
}
