// Stand-in for the Bukkit API (not the real server).
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) implements Serializable {
    /** Throws for a namespace or key with other characters than the game allows. */
    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /** "ns:key" or "key" (namespace minecraft); null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty() || !text.matches("([a-z0-9._-]+:)?[a-z0-9/._-]+")) {
            return null;
        }
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
