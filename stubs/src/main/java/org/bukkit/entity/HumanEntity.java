// Stand-in for the Bukkit API (not the real server): a player's inventory, cursor and open screen.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity {
    private final PlayerInventory inventory = new PlayerInventory((Player) this);
    private InventoryView openView;
    private ItemStack cursor;

    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }

    /** The open screen, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory inventory) {
        return openInventory(new InventoryView((Player) this, inventory, this.inventory, inventory.getTitle()));
    }

    /** Closes the open screen first (its close event is called), then shows the new one. */
    public InventoryView openInventory(InventoryView view) {
        closeInventory();
        openView = view;
        ((Player) this).print("opens \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + view.getTopInventory().getSize() + " slots)");
        return view;
    }

    /** Closes the open screen, calling InventoryCloseEvent; the cursor goes back into the inventory. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        ((Player) this).print("closes \"" + ChatColor.stripColor(view.getTitle()) + "\"");
    }

    public abstract String getName();
}
