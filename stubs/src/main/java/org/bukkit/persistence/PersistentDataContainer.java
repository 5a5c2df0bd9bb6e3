// Stand-in for the Bukkit API (not the real server): an item's custom tags by key.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final LinkedHashMap<NamespacedKey, Object> values = new LinkedHashMap<>();

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
