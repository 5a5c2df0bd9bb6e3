/*
 * Guards the three selector screens by the type of their inventory holder. Any click or drag whose
 * top inventory belongs to VaultSelectorGUI, IconSelectorGUI or ItemPickerGUI is cancelled before
 * anything else, so Bukkit moves no item. Clicks are then passed on by raw slot: the vault
 * selector gets every click with its click type, while the other two only get slots inside their
 * own inventory, so clicks in the player's inventory do nothing there.
 */
package com.bellerix.playervaultz.listeners;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.ui.selector.IconSelectorGUI;
import com.bellerix.playervaultz.ui.selector.ItemPickerGUI;
import com.bellerix.playervaultz.ui.selector.VaultSelectorGUI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Routes clicks in the vault selector, icon selector and item picker to their screens; no item
 * leaves or enters those screens
 */
public class VaultSelectorListener implements Listener {

    private final PlayerVaultZ plugin;

    public VaultSelectorListener(PlayerVaultZ plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!isSelectorScreen(holder)) {
            return;
        }
        // Cancelling before dispatch leaves cursor and slots unchanged whatever the screen's
        // handler then does.
        event.setCancelled(true);

        // Raw slots 0 to size-1 are the top inventory; higher ones are the player's own inventory
        // and -999 is outside the window, so the check below drops both for the icon selector and
        // item picker.
        int rawSlot = event.getRawSlot();
        if (holder instanceof VaultSelectorGUI selector) {
            // The selector ignores slots outside its own inventory itself
            selector.handleClick(rawSlot, event.getClick());
        } else if (rawSlot >= 0 && rawSlot < event.getInventory().getSize()) {
            if (holder instanceof IconSelectorGUI iconSelector) {
                iconSelector.handleClick(rawSlot);
            } else {
                ((ItemPickerGUI) holder).handleClick(rawSlot);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // A drag is cancelled whenever one of these screens is on top, even if it only covers the
        // player's own slots.
        if (isSelectorScreen(event.getInventory().getHolder())) {
            event.setCancelled(true);
        }
    }

    /**
     * The cast in onInventoryClick depends on this list: a holder that passes here and is neither
     * of the first two types must be an ItemPickerGUI.
     */
    private boolean isSelectorScreen(InventoryHolder holder) {
        return holder instanceof VaultSelectorGUI || holder instanceof IconSelectorGUI || holder instanceof ItemPickerGUI;
    }
}
