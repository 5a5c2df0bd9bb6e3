// Stand-in for a server inventory (not the real server): a fixed number of item slots with a holder
// and a title. Items are copied in; empty slots are null.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    /**
     * Bukkit's Inventory is an interface with no title, which belongs to the InventoryView
     * instead.
     */
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public void clear() { java.util.Arrays.fill(items, null); }
    public void clear(int slot) { items[slot] = null; }

    public boolean isEmpty() {
        for (ItemStack item : items) if (item != null) return false;
        return true;
    }

    /** Fills similar stacks up to their stack size, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            int remaining = add[a].getAmount();
            // The stack limit comes from the item alone, whereas Bukkit also caps stacks put into
            // empty slots at the inventory's own maximum.
            int max = add[a].getMaxStackSize();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] != null && items[i].isSimilar(add[a]) && items[i].getAmount() < max) {
                    int moved = Math.min(remaining, max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] == null) {
                    items[i] = add[a].clone();
                    items[i].setAmount(Math.min(remaining, max));
                    remaining -= items[i].getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = add[a].clone();
                rest.setAmount(remaining);
                left.put(a, rest);
            }
        }
        return left;
    }
}
