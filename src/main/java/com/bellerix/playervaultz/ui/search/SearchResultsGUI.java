/*
 * Shows search results as a paged 54-slot chest and turns clicks into navigation. The constructor
 * registers the object as an event listener, builds the inventory with itself as holder, fills
 * page 0 and opens it. The click and close handlers act only on events whose inventory holder is
 * this object and whose player is the one it was built for. Slots 0–44 show up to 45 results per
 * page, and the bottom row holds previous (45), new search (47), page info (49), close (51) and
 * next (53). Paging redraws the same inventory in place. Close, new search and result clicks close
 * it instead, which fires the close handler that unregisters the listener.
 */
package com.bellerix.playervaultz.ui.search;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for displaying search results with pagination
 */
public class SearchResultsGUI implements InventoryHolder, Listener {

    private final Player player;
    /**
     * The constructor stores the caller's list as is, and it is only read by index here.
     */
    private final List<AnvilSearchGUI.SearchResult> results;
    private final String searchTerm;
    private final Vault vault;
    private final PlayerVaultZ plugin;
    private final Logger logger;

    private Inventory inventory;
    /**
     * Zero-based page index, displayed as currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Also the boundary the click handler uses between result slots and bottom-row buttons.
     */
    private final int resultsPerPage = 45; // 5 rows of items, leaving bottom row for navigation

    public SearchResultsGUI(Player player, List<AnvilSearchGUI.SearchResult> results,
                            String searchTerm, Vault vault) {
        this.player = player;
        this.results = results;
        this.searchTerm = searchTerm;
        this.vault = vault;
        this.plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        this.logger = plugin.getLogger();

        // Registered before the screen opens so the first click is already handled, and
        // onInventoryClose undoes it.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // createInventory must run first, because populateResults clears and fills the inventory
        // it creates.
        createInventory();
        populateResults();

        // Open the GUI
        player.openInventory(inventory);

        debugLog("Opened search results GUI with " + results.size() + " results");
    }

    private void createInventory() {
        // Terms over 10 characters are cut to their first 10 plus "...", so "enchantedbook"
        // becomes "enchantedb...". The full term appears on the info book.
        String title = String.format("Search: %s (%d results)",
                searchTerm.length() > 10 ? searchTerm.substring(0, 10) + "..." : searchTerm,
                results.size());

        // The holder is this object, which is how both event handlers recognise their own
        // inventory.
        inventory = Bukkit.createInventory(this, 54, title);
    }

    private void populateResults() {
        // Clearing first removes the previous page's items and buttons, including arrows the new
        // page may not need.
        inventory.clear();

        // For example, 100 results on page index 2 give startIndex 90 and endIndex min(135, 100) =
        // 100, which fills slots 0–9.
        int startIndex = currentPage * resultsPerPage;
        int endIndex = Math.min(startIndex + resultsPerPage, results.size());

        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            AnvilSearchGUI.SearchResult result = results.get(i);

            // Clone the item and add location info to lore
            ItemStack displayItem = result.item().clone();
            ItemMeta itemMeta = displayItem.getItemMeta();
            if (itemMeta != null) {
                List<String> lore = itemMeta.hasLore() ? new ArrayList<>(itemMeta.getLore()) : new ArrayList<>();
                lore.add(""); // Empty line
                // The slot is shown 1-based, and the vault number comes from the record's
                // pageNumber field.
                lore.add("§7Found in: §eVault " + result.pageNumber() + "§7, Slot §e" + (result.slotNumber() + 1));
                lore.add("§aClick to open this vault!");
                itemMeta.setLore(lore);
                displayItem.setItemMeta(itemMeta);
            }

            inventory.setItem(slot++, displayItem);
        }

        // Add navigation items
        addNavigationItems();
    }

    private void addNavigationItems() {
        // Ceiling division: 90 results give 2 pages and 91 give 3.
        int totalPages = (int) Math.ceil((double) results.size() / resultsPerPage);

        // Previous page button
        if (currentPage > 0) {
            // Arrows are placed only when a neighbouring page exists. The previous arrow's lore
            // uses currentPage as that page's 1-based number, and the next arrow uses currentPage
            // + 2.
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName("§a← Previous Page");
                prevMeta.setLore(List.of("§7Page " + currentPage + " of " + totalPages));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(45, prevButton);
        }

        // Page info
        ItemStack pageInfo = new ItemStack(Material.BOOK);
        ItemMeta pageMeta = pageInfo.getItemMeta();
        if (pageMeta != null) {
            pageMeta.setDisplayName("§6Search Results");
            List<String> lore = new ArrayList<>();
            lore.add("§7Term: §f" + searchTerm);
            lore.add("§7Results: §f" + results.size());
            lore.add("§7Page: §f" + (currentPage + 1) + "/" + totalPages);
            pageMeta.setLore(lore);
            pageInfo.setItemMeta(pageMeta);
        }
        inventory.setItem(49, pageInfo);

        // Next page button
        if (currentPage < totalPages - 1) {
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextButton.getItemMeta();
            if (nextMeta != null) {
                nextMeta.setDisplayName("§aNext Page →");
                nextMeta.setLore(List.of("§7Page " + (currentPage + 2) + " of " + totalPages));
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(53, nextButton);
        }

        // Close button
        ItemStack closeButton = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeButton.getItemMeta();
        if (closeMeta != null) {
            closeMeta.setDisplayName("§cClose Search");
            closeMeta.setLore(List.of("§7Return to Vault " + vault.getVaultNumber()));
            closeButton.setItemMeta(closeMeta);
        }
        inventory.setItem(51, closeButton);

        // New search button
        ItemStack searchButton = new ItemStack(Material.COMPASS);
        ItemMeta searchMeta = searchButton.getItemMeta();
        if (searchMeta != null) {
            searchMeta.setDisplayName("§bNew Search");
            searchMeta.setLore(List.of("§7Search for different items"));
            searchButton.setItemMeta(searchMeta);
        }
        inventory.setItem(47, searchButton);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The identity check on the holder ignores every other inventory, including other players'
        // result screens.
        if (event.getInventory().getHolder() != this) return;
        if (!event.getWhoClicked().equals(player)) return;

        // Every click while this screen is open is cancelled, whether on a button, a result or the
        // player's own inventory, so no item can be moved.
        event.setCancelled(true);

        // The raw slot, so a click in the player's own inventory is not taken for a result
        int slot = event.getRawSlot();
        ItemStack clickedItem = event.getCurrentItem();

        // Clicks on empty slots do nothing, which also covers slot 45 or 53 when no arrow is
        // there.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        debugLog("Search results click: slot " + slot);

        // Handle navigation
        if (slot == 45 && currentPage > 0) {
            // Previous page
            currentPage--;
            populateResults();
            return;
        }

        // The page bound is checked again here, not just through the arrow's presence.
        if (slot == 53 && currentPage < (int) Math.ceil((double) results.size() / resultsPerPage) - 1) {
            // Next page
            currentPage++;
            populateResults();
            return;
        }

        // Handle close button
        if (slot == 51) {
            // Closing fires onInventoryClose, which unregisters this listener before the deferred
            // task runs.
            player.closeInventory();

            // Schedule reopening the original vault
            debugLog("Close button clicked - returning to vault " + vault.getVaultNumber());

            // Reopen the vault one tick later
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // This runs one tick later, after the click event has finished. A failed open is
                // reported back to the player on the main thread, and success sends nothing.
                plugin.getVaultManager().openVault(player, vault.getOwner(), vault.getVaultNumber()).thenAccept(result -> {
                    if (!result.isSuccess()) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage("§c[Search] Failed to return to vault: " + result.getMessage());
                        });
                    }
                    // Success - vault opened silently, no additional feedback needed
                });
            }, 1L);
            return;
        }

        // Handle new search button
        if (slot == 47) {
            // Close current GUI and open new search
            player.closeInventory();

            // Schedule opening new search GUI
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The new AnvilSearchGUI opens the anvil screen and registers a fresh search
                // session for the same vault.
                new AnvilSearchGUI(vault, player);
            }, 1L);

            return;
        }

        // Handle result item click
        if (slot < resultsPerPage) {
            // For example, slot 3 on page index 1 maps to result 1 * 45 + 3 = 48. Raw slots of 45
            // and above that matched no button above, such as the info book at 49 or the player's
            // own inventory, skip this branch.
            int resultIndex = currentPage * resultsPerPage + slot;
            // This guards the partly filled last page.
            if (resultIndex < results.size()) {
                AnvilSearchGUI.SearchResult result = results.get(resultIndex);

                // Navigate player to the vault
                player.closeInventory();

                // Open the vault page containing the item and provide specific feedback
                debugLog("Search result clicked: opening vault " + result.pageNumber() + " for item at slot " + result.slotNumber());

                // Get the VaultManager through the plugin instance
                PlayerVaultZ pluginInstance = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
                // A fresh plugin lookup is used instead of the plugin field. When it returns null,
                // the player only gets an error message.
                if (pluginInstance != null) {
                    // Only the vault of the searched owner is opened; the item's slot is reported
                    // in chat, 1-based.
                    pluginInstance.getVaultManager().openVault(player, vault.getOwner(), result.pageNumber()).thenAccept(vaultResult -> {
                        // Either outcome is reported through the scheduler, so the chat message is
                        // sent on the main thread with the 1-based slot.
                        if (vaultResult.isSuccess()) {
                            Bukkit.getScheduler().runTask(pluginInstance, () -> {
                                player.sendMessage("§a[Search] Opened vault " + result.pageNumber() + " - item found at slot " + (result.slotNumber() + 1) + "!");
                            });
                        } else {
                            Bukkit.getScheduler().runTask(pluginInstance, () -> {
                                player.sendMessage("§c[Search] Failed to open vault " + result.pageNumber() + ": " + vaultResult.getMessage());
                            });
                        }
                    });
                } else {
                    player.sendMessage("§c[Search] Plugin error - could not navigate to vault.");
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Same holder and player filter as the click handler.
        if (event.getInventory().getHolder() != this) return;
        if (!event.getPlayer().equals(player)) return;

        // Unregistering stops this object from getting events once its screen is gone. Paging
        // never closes the inventory, so the listener stays registered across page changes.
        debugLog("Search results GUI closed");

        // Unregister listeners
        HandlerList.unregisterAll(this);
    }

    @Override
    public Inventory getInventory() {
        // Returns the inventory whose holder is this object.
        return inventory;
    }

    private void debugLog(String message) {
        // Nothing is logged unless the plugin's debug mode is on.
        if (plugin.isDebugMode()) {
            logger.info("[DEBUG] SearchResultsGUI: " + message);
        }
    }
}
