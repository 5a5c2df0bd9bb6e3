package com.bellerix.playervaultz.core.vault;

import java.util.Arrays;

import org.bukkit.inventory.ItemStack;

/**
 * One page of a vault: the 45 item slots shown above the navigation row
 */
public class VaultPage {

    private static final int SLOTS = 45;

    private final int pageNumber;
    private final ItemStack[] items = new ItemStack[SLOTS];

    /**
     * Create an empty page
     * @param pageNumber The page number (1-based)
     */
    public VaultPage(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Create a page holding the given items
     * @param pageNumber The page number (1-based)
     * @param items The stored items; only the first 45 are kept
     */
    public VaultPage(int pageNumber, ItemStack[] items) {
        this.pageNumber = pageNumber;
        updateFromInventory(items);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * The live 45-slot array; writes into it change the page
     */
    public ItemStack[] getItems() {
        return items;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /**
     * Replace the page content with the given slots; slots past their length become empty
     */
    public void updateFromInventory(ItemStack[] contents) {
        Arrays.fill(items, null);
        if (contents != null) {
            System.arraycopy(contents, 0, items, 0, Math.min(contents.length, SLOTS));
        }
    }

    /**
     * Number of occupied slots (air counts as empty)
     */
    public int getItemCount() {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void clear() {
        Arrays.fill(items, null);
    }
}
