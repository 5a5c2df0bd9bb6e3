// Stand-in for the Bukkit API (not the real server): the value kinds a persistent data container stores.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> type) implements java.io.Serializable {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
}
