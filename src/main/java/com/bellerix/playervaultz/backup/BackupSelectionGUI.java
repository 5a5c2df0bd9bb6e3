/*
 * Builds a paged 54-slot chest menu that lists one owner's backups for one vault and hands the
 * clicked backup to VaultRestoreGUI. The constructor registers the instance as an event listener
 * and builds the inventory; open() then shows it to the viewer. The click, drag and close handlers
 * act only while the viewer's UUID is in activeGUIs and the view title contains "Select Backup:".
 * cleanup() removes that UUID and unregisters the instance, so once the menu is closed or a backup
 * is chosen, this instance stops reacting. The page counter and the set belong to each instance,
 * not to the class.
 */
package com.bellerix.playervaultz.backup;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.permissions.PermissionManager;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI interface for selecting which backup to restore items from
 */
public class BackupSelectionGUI implements Listener {
    private final PlayerVaultZ plugin;
    private final PermissionManager permissionManager;
    private final VaultBackupManager backupManager;
    private final Player viewer;
    private final UUID vaultOwner;
    private final int vaultNumber;
    private final List<VaultBackupManager.BackupInfo> availableBackups;
    /**
     * Per-instance set; the only UUID ever added is the viewer's, so it holds that one entry until
     * cleanup() removes it.
     */
    private final Set<UUID> activeGUIs = new HashSet<>();
    /**
     * One-based page number; the first backup shown is at list index (currentPage - 1) * 45.
     */
    private int currentPage = 1;

    private Inventory gui;
    /**
     * Six rows: raw slots 0–44 hold backups and 45–53 form the navigation row (45 previous, 46
     * page info, 49 close, 53 next, the rest filler).
     */
    private static final int GUI_SIZE = 54;
    private static final int BACKUP_SLOTS_START = 0;
    private static final int BACKUP_SLOTS_END = 44;
    private static final int NAVIGATION_START = 45;
    private static final int BACKUPS_PER_PAGE = 45;

    /**
     * The backup list is kept as given, not copied, and its order is the display order.
     * Registering here means the handlers are live before open() is called.
     */
    public BackupSelectionGUI(PlayerVaultZ plugin, Player viewer, UUID vaultOwner, int vaultNumber, List<VaultBackupManager.BackupInfo> backups) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.vaultOwner = vaultOwner;
        this.vaultNumber = vaultNumber;
        this.availableBackups = backups;
        this.permissionManager = plugin.getPermissionManager();
        this.backupManager = plugin.getBackupManager();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        createGUI();
    }

    private void createGUI() {
        String ownerName = getPlayerName(vaultOwner);
        // All three handlers match on the "Select Backup:" part of this title, so changing that
        // prefix stops them from recognising the menu.
        String title = "§6Select Backup: §f" + ownerName + "'s §6Vault " + vaultNumber + " §8(§7" + availableBackups.size() + " backups§8)";

        gui = Bukkit.createInventory(null, GUI_SIZE, title);
        activeGUIs.add(viewer.getUniqueId());

        // Load backup list
        loadBackupList();

        // Setup navigation bar
        setupNavigationBar();
    }

    private void loadBackupList() {
        // Clear backup slots
        for (int i = BACKUP_SLOTS_START; i <= BACKUP_SLOTS_END; i++) {
            gui.setItem(i, null);
        }

        // Calculate pagination
        int startIndex = (currentPage - 1) * BACKUPS_PER_PAGE;
        // Capped at the list size so the last page stops at the final backup; an empty list gives
        // start 0, end 0 and no items.
        int endIndex = Math.min(startIndex + BACKUPS_PER_PAGE, availableBackups.size());

        // Add backup items
        for (int i = startIndex; i < endIndex; i++) {
            VaultBackupManager.BackupInfo backup = availableBackups.get(i);
            // Maps the list index to a slot on the current page, e.g. index 47 on page 2 goes to
            // slot 47 - 45 = 2.
            int slot = i - startIndex;

            ItemStack backupItem = createBackupItem(backup);
            gui.setItem(slot, backupItem);
        }
    }

    private ItemStack createBackupItem(VaultBackupManager.BackupInfo backup) {
        String reason = backup.getReason();

        Material material = getBackupReasonMaterial(reason);

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG] Creating backup item for reason: '" + reason + "' -> Material: " + material);
        }

        ItemStack item = new ItemStack(material);

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Display name based on backup reason
            String reasonDisplay = getBackupReasonDisplay(reason);
            // The short form in the name leaves out the year; the lore line below adds it. MMM is
            // written in the JVM's default locale.
            String timeDisplay = backup.getCreated().format(DateTimeFormatter.ofPattern("MMM dd, HH:mm:ss"));
            meta.setDisplayName("§e" + reasonDisplay + " §8- §7" + timeDisplay);

            // Lore with backup information
            List<String> lore = new ArrayList<>();
            lore.add("§7Created: §f" + backup.getCreated().format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss")));
            lore.add("§7Size: §f" + formatFileSize(backup.getFileSize()));
            lore.add("");
            lore.add("§aClick to view backup contents");
            lore.add("§7You can restore individual items");

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Picks the icon from the reason, ignoring case and surrounding spaces; a null or unknown
     * reason gets PAPER, and an unknown one is logged in debug mode.
     */
    private Material getBackupReasonMaterial(String reason) {
        // Handle null reason
        if (reason == null) {
            return Material.PAPER;
        }

        // Convert to uppercase and trim whitespace for robust comparison
        String upperReason = reason.toUpperCase().trim();

        return switch (upperReason) {
            case "SCHEDULED" -> Material.CLOCK;
            case "MANUAL" -> Material.BOOK;
            case "VAULT_CLOSE" -> Material.CHEST;
            case "LOSS_DETECTION" -> Material.BARRIER;
            case "PRE_RESTORE" -> Material.COMPASS;
            case "EMERGENCY" -> Material.REDSTONE_BLOCK;
            case "PLAYER_JOIN" -> Material.SKELETON_SKULL;
            default -> {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[DEBUG] Unknown backup reason: '" + reason + "' - using PAPER");
                }
                yield Material.PAPER;
            }
        };
    }

    /**
     * Matches the uppercased reason without trimming it; any reason not in the table is shown
     * exactly as stored.
     */
    private String getBackupReasonDisplay(String reason) {
        return switch (reason.toUpperCase()) {
            case "SCHEDULED" -> "Scheduled Backup";
            case "MANUAL" -> "Manual Backup";
            case "VAULT_CLOSE" -> "Vault Closed";
            case "LOSS_DETECTION" -> "Item Loss Detected";
            case "PRE_RESTORE" -> "Pre-Restore Safety";
            case "EMERGENCY" -> "Emergency Backup";
            case "PLAYER_JOIN" -> "Player Joined";
            default -> reason;
        };
    }

    /**
     * Uses 1024-based units with one decimal, e.g. 800 gives "800 B", 1536 gives "1.5 KB" and
     * 3145728 gives "3.0 MB". The decimal mark follows the default locale.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Tries an online player first, then the offline record's stored name. When neither has a
     * name, it falls back to the first eight characters of the UUID string, which is its first hex
     * group.
     */
    private String getPlayerName(UUID uuid) {
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        if (offlinePlayer != null && offlinePlayer.getName() != null) {
            return offlinePlayer.getName();
        }

        return uuid.toString().substring(0, 8);
    }

    private void setupNavigationBar() {
        // Close button
        ItemStack closeButton = createNavigationItem(Material.BARRIER, "§cClose Backup Selection",
                Arrays.asList("§7Click to close this menu"));
        // The close button sits at the fixed slot 49, the middle of the navigation row; the filler
        // loop and the click switch both depend on that literal.
        gui.setItem(49, closeButton);

        // Page navigation
        int totalPages = (int) Math.ceil(availableBackups.size() / (double) BACKUPS_PER_PAGE);

        // Previous page
        if (currentPage > 1) {
            ItemStack prevPage = createNavigationItem(Material.ARROW, "§aPrevious Page",
                    Arrays.asList("§7Go to page " + (currentPage - 1), "§7Page: " + (currentPage - 1) + "/" + totalPages));
            gui.setItem(NAVIGATION_START, prevPage);
        } else {
            ItemStack disabledPrev = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, "§8No Previous Page",
                    Arrays.asList("§7You are on the first page"));
            gui.setItem(NAVIGATION_START, disabledPrev);
        }

        // Current page indicator
        ItemStack pageInfo = createNavigationItem(Material.BOOK, "§6Page " + currentPage + "/" + totalPages,
                Arrays.asList("§7Showing backups for:", "§fPlayer: " + getPlayerName(vaultOwner),
                        "§fVault: " + vaultNumber, "§7Total backups: " + availableBackups.size(), "",
                        "§eClick a backup to view its contents"));
        gui.setItem(NAVIGATION_START + 1, pageInfo);

        // Next page
        if (currentPage < totalPages) {
            ItemStack nextPage = createNavigationItem(Material.ARROW, "§aNext Page",
                    Arrays.asList("§7Go to page " + (currentPage + 1), "§7Page: " + (currentPage + 1) + "/" + totalPages));
            gui.setItem(NAVIGATION_START + 8, nextPage);
        } else {
            ItemStack disabledNext = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, "§8No Next Page",
                    Arrays.asList("§7You are on the last page"));
            gui.setItem(NAVIGATION_START + 8, disabledNext);
        }

        // Fill empty navigation slots
        ItemStack filler = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, " ", Collections.emptyList());
        // Fills slots 47–52 and skips 49 so the close button placed above is not covered.
        for (int i = NAVIGATION_START + 2; i <= NAVIGATION_START + 7; i++) {
            if (i != 49) { // Don't overwrite close button
                gui.setItem(i, filler);
            }
        }
    }

    private ItemStack createNavigationItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The chest sound can be turned off with backup.restore.gui.sounds, which defaults to true;
     * the chat lines are always sent.
     */
    public void open() {
        viewer.openInventory(gui);

        // Play sound if enabled
        if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
            try {
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_CHEST_OPEN, 0.7f, 1.0f);
            } catch (Exception e) {
                // Ignore sound errors
            }
        }

        // Send helpful message
        viewer.sendMessage("§6§lBackup Selection Menu");
        viewer.sendMessage("§7» Click a backup to open the restore interface");
        viewer.sendMessage("§7» Different icons represent different backup reasons");
        viewer.sendMessage("§7» " + availableBackups.size() + " backups available for this vault");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Raw slots 0–53 belong to this menu and 54 and above to the player's own inventory, which
        // is what the routing below relies on.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!activeGUIs.contains(player.getUniqueId())) return;

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Select Backup:")) return;

        // Cancelled first, so every click is blocked unless a branch below allows it.
        event.setCancelled(true);

        int slot = event.getRawSlot();

        // Clicks on backup slots and on navigation slots are both handled with the event already
        // cancelled.
        if (slot >= BACKUP_SLOTS_START && slot <= BACKUP_SLOTS_END) {
            handleBackupSelectionClick(event, player, slot);
        } else if (slot >= NAVIGATION_START && slot < gui.getSize()) {
            // Only plain clicks in the player's own inventory are allowed again. Shift and double
            // clicks stay cancelled because they can move items across both inventories.
            handleNavigationClick(event, player, slot);
        } else if (slot >= gui.getSize() && !event.isShiftClick() && event.getClick() != ClickType.DOUBLE_CLICK) {
            // Allow click in player's inventory; a shift or double click would move items into or
            // out of the menu
            event.setCancelled(false);
        }
    }

    private void handleBackupSelectionClick(InventoryClickEvent event, Player player, int slot) {
        // Turns the slot back into a list index, e.g. slot 3 on page 2 gives 45 + 3 = 48. Clicks
        // on empty slots past the list end are ignored.
        int backupIndex = (currentPage - 1) * BACKUPS_PER_PAGE + slot;

        if (backupIndex >= availableBackups.size()) return;

        VaultBackupManager.BackupInfo selectedBackup = availableBackups.get(backupIndex);

        // Check if player has permission to access this vault
        if (!vaultOwner.equals(player.getUniqueId()) && !permissionManager.canAccessOtherVaults(player)) {
            player.sendMessage("§cYou don't have permission to restore items from other players' vaults!");
            return;
        }

        // Clean up this GUI
        cleanup();

        // Close this menu before opening the restore GUI
        player.closeInventory();

        // Play selection sound
        if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
            try {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
            } catch (Exception e) {
                // Ignore sound errors
            }
        }

        player.sendMessage("§aLoading restore interface for backup: §f" + getBackupReasonDisplay(selectedBackup.getReason()));

        // Open the full restore GUI with selected backup
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                VaultRestoreGUI restoreGUI = VaultRestoreGUI.fromBackupFile(plugin, player, vaultOwner, vaultNumber, selectedBackup);
                if (restoreGUI != null) {
                    restoreGUI.open();
                } else {
                    player.sendMessage("§cFailed to load backup for restoration!");
                }
            } catch (Exception e) {
                player.sendMessage("§cError loading backup: " + e.getMessage());
                plugin.getLogger().warning("Failed to load backup " + selectedBackup.getFileName() + ": " + e.getMessage());
            }
        }, 5L);
    }

    private void handleNavigationClick(InventoryClickEvent event, Player player, int slot) {
        // Empty slots are ignored. Slot 46 and the filler slots match no case, so clicking them
        // does nothing.
        ItemStack clickedItem = gui.getItem(slot);
        if (clickedItem == null) return;

        switch (slot) {
            case 49: // Close button
                cleanup();
                player.closeInventory();
                break;

            // Paging redraws both the backup slots and the navigation row, because the arrow
            // states and page labels depend on currentPage. This sound does not check the sounds
            // setting.
            case NAVIGATION_START: // Previous page
                if (currentPage > 1) {
                    currentPage--;
                    loadBackupList();
                    setupNavigationBar();

                    try {
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);
                    } catch (Exception e) {
                        // Ignore sound errors
                    }
                }
                break;

            case NAVIGATION_START + 8: // Next page
                // Worked out again at click time, using the same rounding as setupNavigationBar.
                int totalPagesNext = (int) Math.ceil(availableBackups.size() / (double) BACKUPS_PER_PAGE);
                if (currentPage < totalPagesNext) {
                    currentPage++;
                    loadBackupList();
                    setupNavigationBar();

                    try {
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
                    } catch (Exception e) {
                        // Ignore sound errors
                    }
                }
                break;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!activeGUIs.contains(player.getUniqueId())) return;

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Select Backup:")) return;

        // Check if dragging in our GUI
        for (int slot : event.getRawSlots()) {
            if (slot < gui.getSize()) {
                event.setCancelled(true);
                break;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!activeGUIs.contains(player.getUniqueId())) return;

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Select Backup:")) return;

        cleanup();

        // Play close sound
        try {
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.7f, 1.0f);
        } catch (Exception e) {
            // Ignore sound errors
        }
    }

    /**
     * Afterwards none of this instance's handlers receive events, so showing the menu again with
     * working click protection needs a new instance.
     */
    private void cleanup() {
        activeGUIs.remove(viewer.getUniqueId());
        HandlerList.unregisterAll(this);
    }
}
