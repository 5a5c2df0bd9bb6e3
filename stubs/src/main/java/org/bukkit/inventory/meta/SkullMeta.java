// Stand-in for the Bukkit API (not the real server).
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {}
