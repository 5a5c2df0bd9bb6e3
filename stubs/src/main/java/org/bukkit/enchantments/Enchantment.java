// Stand-in for the Bukkit API (not the real server): a few vanilla enchantments with their maximum
// level, conflicts and the items they fit.
package org.bukkit.enchantments;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class Enchantment implements Serializable {
    private static final Map<String, Enchantment> BY_KEY = new ConcurrentHashMap<>();
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, "damage", "_SWORD", "_AXE");
    public static final Enchantment SMITE = new Enchantment("smite", 5, "damage", "_SWORD", "_AXE");
    public static final Enchantment PROTECTION = new Enchantment("protection", 4, "armor", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5, null, "_PICKAXE", "_AXE", "_SHOVEL", "_HOE");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3, null);
    public static final Enchantment MENDING = new Enchantment("mending", 1, null);

    private final String key;
    private final int maxLevel;
    private final String group;
    private final String[] suffixes;

    private Enchantment(String key, int maxLevel, String group, String... suffixes) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.group = group;
        this.suffixes = suffixes;
        BY_KEY.put(key, this);
    }

    public NamespacedKey getKey() { return new NamespacedKey("minecraft", key); }
    public int getMaxLevel() { return maxLevel; }

    /** Enchantments of one exclusive group (sharpness and smite) conflict. */
    public boolean conflictsWith(Enchantment other) { return group != null && group.equals(other.group) && other != this; }

    /** Listed item kinds by name suffix; with none listed, anything that has durability. */
    public boolean canEnchantItem(ItemStack item) {
        String name = item.getType().name();
        if (suffixes.length == 0) return item.getType().getMaxDurability() > 0;
        for (String suffix : suffixes) if (name.endsWith(suffix)) return true;
        return false;
    }

    private Object readResolve() { return BY_KEY.get(key); }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
