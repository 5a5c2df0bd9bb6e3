package com.bellerix.playervaultz.util;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Utility methods for structured debug output.
 */
public final class DebugUtil {
    /**
     * Static helpers only; never instantiated.
     */
    private DebugUtil() {}

    /**
     * Logs a concise summary of an ItemStack when debug mode is enabled.
     *
     * @param logger logger used for output
     * @param plugin owning plugin (used for debug flag)
     * @param context context label
     * @param item the item to summarize (can be null)
     */
    public static void logItem(Logger logger, PlayerVaultZ plugin, String context, ItemStack item) {
        // Returns before building any text when debug is off, so callers need no guard of their
        // own. A null plugin counts as debug off.
        if (plugin == null || !plugin.isDebugMode()) return;
        if (item == null) {
            logger.info(context + " -> [null]");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Example output: "deposit -> type=DIAMOND_SWORD, amount=1, hasMeta=true, enchants=2".
        sb.append(context).append(" -> type=").append(item.getType()).append(", amount=").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            sb.append(", hasMeta=").append(true);
            if (meta.hasDisplayName()) sb.append(", name='").append(meta.getDisplayName()).append("'");
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                sb.append(", loreLines=").append(lore != null ? lore.size() : 0);
            }
            // Logs only counts, not names or levels, to keep the line short.
            Map<Enchantment,Integer> ench = meta.getEnchants();
            sb.append(", enchants=").append(ench != null ? ench.size() : 0);
            // Stored enchantments, as on enchanted books, are separate from getEnchants, so they
            // are counted on their own.
            if (meta instanceof EnchantmentStorageMeta esm) {
                Map<Enchantment,Integer> stored = esm.getStoredEnchants();
                sb.append(", storedEnchants=").append(stored != null ? stored.size() : 0);
            }
            if (meta.hasCustomModelData()) sb.append(", cmd=").append(meta.getCustomModelData());
        } else {
            sb.append(", hasMeta=false");
        }
        logger.info(sb.toString());
    }
}
