/*
 * Runs an item search across every vault of a vault's owner and passes the matches to a results
 * screen. Creating an instance at once opens an anvil screen holding an unnamed spyglass and
 * registers a search session with the plugin. performSearch is a separate static entry point that
 * takes the term. It checks the term, fetches the owner's vault numbers, loads each vault
 * asynchronously, scans page 1 of each with itemMatches, and collects hits into one shared list.
 * When the last vault reports in, showResults runs on the main thread and either prints a no-match
 * message or opens SearchResultsGUI.
 */
package com.bellerix.playervaultz.ui.search;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.bellerix.playervaultz.util.InputSanitizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

/**
 * Simple anvil-based search interface for finding items in vaults
 */
public class AnvilSearchGUI {

    private final Vault vault;
    private final Player player;
    private final PlayerVaultZ plugin;
    private final Logger logger;

    public AnvilSearchGUI(Vault vault, Player player) {
        this.vault = vault;
        this.player = player;
        // The plugin is looked up by name, and the next line calls it right away, so construction
        // needs the plugin to be registered under that name.
        this.plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        this.logger = plugin.getLogger();

        // Opening happens inside the constructor, so creating an instance is all it takes to show
        // the screen.
        openAnvilGUI();
    }

    /**
     * Opens the anvil GUI with search item
     */
    private void openAnvilGUI() {
        try {
            // Create anvil inventory using modern Paper API
            AnvilView anvilView = (AnvilView) MenuType.ANVIL.create(player, Component.text("Search Vaults"));

            // Set spyglass as first item (looks like a magnifying glass for search)
            ItemStack searchItem = new ItemStack(Material.SPYGLASS);
            ItemMeta meta = searchItem.getItemMeta();
            meta.displayName(Component.empty()); // Keep item name empty for typing search terms
            searchItem.setItemMeta(meta);
            // Slot 0 is the anvil's left input, and its empty display name leaves the rename field
            // blank for typing.
            anvilView.setItem(0, searchItem);

            // Set repair cost to 0 to prevent experience consumption
            anvilView.setRepairCost(0);
            anvilView.setMaximumRepairCost(0);

            // Open the anvil GUI
            player.openInventory(anvilView);

            // Register the search session with the plugin
            plugin.registerSearchSession(player, vault);

        } catch (Exception e) {
            // Any failure while building or opening the view lands here, before
            // registerSearchSession is reached, so no session is recorded. The player is pointed
            // at the command form instead.
            logger.warning("Failed to open anvil search GUI: " + e.getMessage());
            player.sendMessage("§c[Search] Search interface unavailable. Use §a/pv search <item>§c instead.");
        }
    }

    /**
     * Performs the actual search operation
     * This method searches through all player vaults for items matching the search term
     */
    public static void performSearch(PlayerVaultZ plugin, Player player, Vault vault, String searchTerm) {
        // Nothing is searched on an empty or suspicious term, and both rejections send the same
        // message.
        Logger logger = plugin.getLogger();

        // Sanitize search term
        String sanitizedSearch = InputSanitizer.sanitizeSearchTerm(searchTerm);
        // If sanitizing leaves nothing, the search stops before any storage access.
        if (sanitizedSearch.isEmpty()) {
            player.sendMessage("§c[Search] Invalid search term.");
            return;
        }
        
        // Check for suspicious patterns
        if (InputSanitizer.containsSuspiciousPatterns(sanitizedSearch)) {
            player.sendMessage("§c[Search] Invalid search term.");
            return;
        }

        // Matching is case-insensitive. The term is lowered once here, and each item text is
        // lowered in itemMatches.
        String searchTermLower = sanitizedSearch.toLowerCase();
        // The per-vault callbacks all add to this list and may finish on different threads, which
        // is why the adds below are synchronized.
        List<SearchResult> results = new ArrayList<>();

        // Get all vault numbers for this player
        plugin.getStorageManager().getPlayerVaults(vault.getOwner()).thenAccept(vaultNumbers -> {
            // With no vaults, the completion counter would never reach a target, so the
            // still-empty results are shown at once, which gives the no-match message.
            if (vaultNumbers.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () -> showResults(player, results, sanitizedSearch, vault));
                return;
            }

            // Search through each vault
            AtomicInteger completedSearches = new AtomicInteger(0);
            int totalVaults = vaultNumbers.size();

            for (Integer vaultNumber : vaultNumbers) {
                plugin.getVaultManager().getOrCreateVault(vault.getOwner(), vaultNumber).thenAccept(searchVault -> {
                    try {
                        if (searchVault != null) {
                            // Only page 1 of each vault is scanned.
                            VaultPage page = searchVault.getPage(1);
                            if (page != null) {
                                ItemStack[] items = page.getItems();
                                for (int i = 0; i < items.length; i++) {
                                    ItemStack item = items[i];
                                    if (item == null || item.getType() == Material.AIR) continue;

                                    if (itemMatches(item, searchTermLower)) {
                                        synchronized (results) {
                                            // The item is cloned so that later changes to the
                                            // vault's stack leave the result alone. The vault
                                            // number goes into the record's pageNumber field and
                                            // the array index into slotNumber.
                                            results.add(new SearchResult(item.clone(), vaultNumber, i));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.warning("Error searching vault " + vaultNumber + ": " + e.getMessage());
                    } finally {
                        // Check if all searches are complete
                        if (completedSearches.incrementAndGet() == totalVaults) {
                            Bukkit.getScheduler().runTask(plugin, () -> showResults(player, results, sanitizedSearch, vault));
                        }
                    }
                }).exceptionally(throwable -> {
                    // This runs when loading the vault failed, in which case the thenAccept body
                    // never ran. The counter has to advance here too, or the results would never
                    // be shown.
                    logger.warning("Exception searching vault " + vaultNumber + ": " + throwable.getMessage());
                    if (completedSearches.incrementAndGet() == totalVaults) {
                        Bukkit.getScheduler().runTask(plugin, () -> showResults(player, results, sanitizedSearch, vault));
                    }
                    return null;
                });
            }
        }).exceptionally(throwable -> {
            // If the vault list itself cannot be loaded, no results screen opens, and only an
            // error is sent, from the main thread.
            logger.warning("Failed to get player vaults for search: " + throwable.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage("§c[Search] Failed to load your vaults for searching.");
            });
            return null;
        });
    }

    /**
     * Checks if an item matches the search term
     */
    private static boolean itemMatches(ItemStack item, String searchTermLower) {
        // Check material name
        String materialName = item.getType().name().toLowerCase().replace('_', ' ');
        // Material names are compared with underscores turned into spaces. For example,
        // DIAMOND_SWORD becomes "diamond sword", which matches "sword" or "diamond s" but not
        // "diamond_sword".
        if (materialName.contains(searchTermLower)) {
            return true;
        }

        // Check display name and lore
        if (item.hasItemMeta()) {
            ItemMeta itemMeta = item.getItemMeta();
            if (itemMeta.hasDisplayName()) {
                // The display name and then each lore line are tested as substrings, and the first
                // hit returns true.
                String displayName = itemMeta.getDisplayName().toLowerCase();
                if (displayName.contains(searchTermLower)) {
                    return true;
                }
            }

            if (itemMeta.hasLore()) {
                for (String lore : itemMeta.getLore()) {
                    if (lore.toLowerCase().contains(searchTermLower)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Shows search results in a new GUI
     */
    private static void showResults(Player player, List<SearchResult> results, String searchTerm, Vault vault) {
        // An empty list gives a chat message instead of an empty results screen.
        if (results.isEmpty()) {
            player.sendMessage("§e[Search] No items found matching '§f" + searchTerm + "§e'.");
            return;
        }

        // Create and show results GUI
        new SearchResultsGUI(player, results, searchTerm, vault);
    }

    /**
     * Record class to hold search result information
     */
    public record SearchResult(ItemStack item, int pageNumber, int slotNumber) {
    }
}
