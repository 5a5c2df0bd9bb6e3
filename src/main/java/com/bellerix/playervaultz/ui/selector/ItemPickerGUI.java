/*
 * Shows page 1 of a vault in a 54-slot chest whose holder is this object, so VaultSelectorListener
 * can route its clicks back to handleClick. The first 45 slots are filled from the vault's first
 * page once, at construction, and slot 49 holds an arrow that constructs a new VaultSelectorGUI
 * for the vault's owner. A click on an item slot closes any open view of that vault, adds a clone
 * of the item to the viewer's inventory, writes whatever did not fit back to both the vault and
 * this screen, and queues an immediate save.
 */
package com.bellerix.playervaultz.ui.selector;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.storage.VaultSaveQueue;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultPage;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Quick-pick screen of the vault selector: a click on one of the vault's items moves it into the
 * player's inventory
 */
public class ItemPickerGUI implements InventoryHolder {

    private static final int GUI_SIZE = 54;
    private static final int ITEM_SLOTS = 45;
    /**
     * Middle of the bottom row (slots 45-53), outside the item area, so the fill loop never
     * overwrites it.
     */
    private static final int BACK_SLOT = 49;

    private final PlayerVaultZ plugin;
    private final Player viewer;
    private final Vault vault;
    private final Inventory inventory;

    /**
     * @param selectorPage The page of the vault selector the picker was opened from
     */
    public ItemPickerGUI(PlayerVaultZ plugin, Player viewer, Vault vault, int selectorPage) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.vault = vault;
        this.inventory = Bukkit.createInventory(this, GUI_SIZE,
                String.format("§bPick from Vault #%d", vault.getVaultNumber()));

        // Only page 1 is shown and picked from; items on later pages cannot be reached from this
        // screen.
        VaultPage page = vault.getOrCreatePage(1);
        for (int i = 0; i < ITEM_SLOTS; i++) {
            inventory.setItem(i, page.getItems()[i]);
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta meta = back.getItemMeta();
        meta.setDisplayName("§eBack to Vault Selector");
        meta.setLore(List.of("§7Return to your vaults"));
        back.setItemMeta(meta);
        inventory.setItem(BACK_SLOT, back);
    }

    public void open() {
        viewer.openInventory(inventory);
    }

    public void handleClick(int slot) {
        if (slot == BACK_SLOT) {
            viewer.closeInventory();
            // Only the constructor is called here; any opening of the selector happens inside it.
            new VaultSelectorGUI(plugin, viewer, vault.getOwner());
            return;
        }
        if (slot >= ITEM_SLOTS) {
            return;
        }

        // Another viewer's close would write the picked item back, so the vault is closed for
        // them first and their save awaited
        plugin.getVaultManager().closeVaultIfOpen(vault.getOwner(), vault.getVaultNumber()).join();
        // Read from the vault, not from this screen, since the close just awaited may have changed
        // the slot.
        ItemStack item = vault.getOrCreatePage(1).getItems()[slot];
        if (item == null || item.getType().isAir()) {
            return;
        }

        // addItem returns what did not fit, keyed by argument index; with one argument only key 0
        // can appear, and get gives null when all fit. Example: 64 diamonds with room for 4 leave
        // 60 under key 0.
        Map<Integer, ItemStack> leftover = viewer.getInventory().addItem(item.clone());
        ItemStack remaining = leftover.get(0);
        // Nothing fit at all, so the vault is left as it was and no save is queued; a partial fit
        // goes on below.
        if (remaining != null && remaining.getAmount() == item.getAmount()) {
            viewer.sendMessage(Component.text("Your inventory is full!").color(NamedTextColor.RED));
            return;
        }

        // What did not fit stays in the vault
        vault.setItem(1, slot, remaining);
        vault.getMetadata().markAsModified();
        inventory.setItem(slot, remaining);
        plugin.getSaveQueue().queueSave(vault, VaultSaveQueue.SavePriority.IMMEDIATE, VaultSaveQueue.SaveReason.API);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
