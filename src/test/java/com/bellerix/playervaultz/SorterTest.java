/*
 * Checks one order for each sorter, calling it directly on an array with no server. RARITY in
 * VaultSorter ranks a netherite sword ahead of dirt, and CUSTOM_NAME in ImprovedVaultSorter puts a
 * renamed stick ahead of an unnamed apple.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellerix.playervaultz.util.ImprovedVaultSorter;
import com.bellerix.playervaultz.util.VaultSorter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The sorters' orders on plain and renamed items. */
class SorterTest {

    @Test
    void rarityScoresPlainItemsByMaterialAndRenamedItemsLeadTheCustomNameOrder() {
        ItemStack[] sorted = VaultSorter.sortItems(new ItemStack[] {new ItemStack(Material.DIRT),
                new ItemStack(Material.NETHERITE_SWORD)}, VaultSorter.SortType.RARITY);
        assertEquals(Material.NETHERITE_SWORD, sorted[0].getType());

        ItemStack renamed = new ItemStack(Material.STICK);
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName("\u00a7cWand");
        renamed.setItemMeta(meta);
        sorted = ImprovedVaultSorter.sortItems(new ItemStack[] {new ItemStack(Material.APPLE), renamed},
                ImprovedVaultSorter.SortMethod.CUSTOM_NAME);
        // The check uses equals, so the first item must be the renamed stick with its name still
        // on it.
        assertEquals(renamed, sorted[0]);
    }
}
