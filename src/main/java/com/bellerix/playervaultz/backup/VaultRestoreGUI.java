/*
 * Shows one saved backup of a player's vault as a 54-slot chest menu and lets the viewer take
 * single items or write a page, or the whole backup, back into the live vault. fromBackupFile
 * reads the backup file into a page-number-to-items map and passes it to the constructor. The
 * constructor registers the instance as an event listener and builds the inventory; open() must
 * then be called to show it. The click, drag and close handlers act only for this instance's
 * viewer, and cleanup() unregisters them. Taking an item writes what remains back into the shared
 * page map, and the restore-all action rebuilds the vault from that map.
 */
package com.bellerix.playervaultz.backup;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.util.GUIConfig;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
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

public class VaultRestoreGUI implements Listener {
    private final PlayerVaultZ plugin;
    private final PermissionManager permissionManager;
    private final GUIConfig guiConfig;
    private final VaultBackupManager backupManager;

    /**
     * The one player this menu serves; createGUI and cleanup add and remove exactly this player's
     * UUID in activeGUIs.
     */
    private final Player viewer;
    private final UUID vaultOwner;
    private final int vaultNumber;
    private final VaultBackupManager.BackupInfo selectedBackup;
    /**
     * Page number to slot contents, as read by fromBackupFile; single-item clicks overwrite
     * entries here, and handleRestoreAll builds vault pages straight from these arrays.
     */
    private final Map<Integer, ItemStack[]> backupPages;
    /**
     * Per instance, so it holds at most this viewer's UUID; each event handler tests it first, so
     * events from other players, or arriving after cleanup, are ignored.
     */
    private final Set<UUID> activeGUIs = new HashSet<>();
    /**
     * Selects the slot-49 button: true shows a back arrow that reopens BackupSelectionGUI, false
     * shows a barrier that only closes the menu.
     */
    private final boolean hasBackupSelection;

    /**
     * One-based page index; the arrow buttons keep it between 1 and backupPages.size(), stepping
     * by one page number at a time.
     */
    private int currentPage = 1;
    private Inventory gui;
    /**
     * The restore action last warned about; clicking it again confirms it.
     */
    private String awaitingConfirmation;

    /**
     * Slots 0 to 44 hold backup items and 45 to 53 the navigation row; raw slots from 54 up belong
     * to the player's own inventory.
     */
    private static final int GUI_SIZE = 54; // 6 rows
    private static final int BACKUP_SLOTS_START = 0;
    /**
     * Inclusive bound, so the item area is 45 slots.
     */
    private static final int BACKUP_SLOTS_END = 44; // First 5 rows for backup items
    private static final int NAVIGATION_START = 45; // Last row for navigation

    /**
     * Listener registration happens before the inventory exists, but no event reaches this
     * instance until open() shows the inventory, since the handlers need the viewer in activeGUIs
     * and a matching title.
     */
    public VaultRestoreGUI(PlayerVaultZ plugin, Player viewer, UUID vaultOwner, int vaultNumber,
                           VaultBackupManager.BackupInfo selectedBackup, Map<Integer, ItemStack[]> backupPages,
                           boolean hasBackupSelection) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.vaultOwner = vaultOwner;
        this.vaultNumber = vaultNumber;
        this.selectedBackup = selectedBackup;
        this.backupPages = backupPages;
        this.hasBackupSelection = hasBackupSelection;
        this.permissionManager = plugin.getPermissionManager();
        this.guiConfig = plugin.getGUIConfig();
        this.backupManager = plugin.getBackupManager();

        // Register as event listener
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Create the GUI
        createGUI();
    }

    private void createGUI() {
        // Month/day and hour:minute only, keeping the title short; the page-info book shows the
        // full date with the year.
        String backupTime = selectedBackup.getCreated().format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));
        // Every handler matches on "Restore:" in the view title, so this prefix must stay in the
        // title; only the first 8 characters of the owner UUID are shown, not a player name.
        String title = "§6Restore: §f" + vaultOwner.toString().substring(0, 8) +
                "'s §6Vault " + vaultNumber + " §8(§7" + backupTime + "§8)";

        // A null holder gives a plain inventory with no owning block or entity; the title is how
        // views of it are recognised.
        gui = Bukkit.createInventory(null, GUI_SIZE, title);
        // Must run before any event arrives, since every handler returns early unless the viewer
        // is in this set.
        activeGUIs.add(viewer.getUniqueId());

        // Load backup items for current page
        loadBackupItems();

        // Setup navigation bar
        setupNavigationBar();
    }

    /**
     * The item area is cleared first, so a shorter or missing page leaves nothing from the page
     * shown before. At most 45 entries are shown, so backup entries past index 44 never appear.
     * Items are cloned; taking an item out clears it in backupPages too.
     */
    private void loadBackupItems() {
        // Clear the backup items area
        for (int i = BACKUP_SLOTS_START; i <= BACKUP_SLOTS_END; i++) {
            // Also called on each page change, so the clear stops items from the previous page
            // showing through on a shorter page.
            gui.setItem(i, null);
        }

        ItemStack[] pageItems = backupPages.get(currentPage);
        if (pageItems != null) {
            // Arrays shorter than 45 fill from slot 0 and leave the rest empty; null entries stay
            // as empty slots.
            for (int i = 0; i < Math.min(pageItems.length, 45); i++) {
                if (pageItems[i] != null) {
                    // The GUI holds copies, so handleBackupItemClick has to write backupPages
                    // itself to keep the two in step.
                    gui.setItem(i, pageItems[i].clone());
                }
            }
        }
    }

    private void setupNavigationBar() {
        // Close/Back button (center)
        ItemStack closeButton;
        // Rebuilt on each page change together with the arrows and page counter, since their
        // labels depend on currentPage.
        if (hasBackupSelection) {
            closeButton = createNavigationItem(Material.ARROW, "§6← Back to Backup Selection",
                    Arrays.asList("§7Return to backup selection menu", "§7Any items taken will be kept"));
        } else {
            closeButton = createNavigationItem(Material.BARRIER, "§cClose Restore Menu",
                    Arrays.asList("§7Click to close this menu", "§7Any items taken will be kept"));
        }
        // Layout of the bottom row: 45 previous, 46 page info, 47 restore page, 48 filler, 49
        // close or back, 50 filler, 51 restore all, 52 filler, 53 next.
        gui.setItem(49, closeButton);

        // Previous page (left arrow)
        if (currentPage > 1) {
            // For example on page 2 of 3 the lore reads "Go to page 1" and "Page: 1/3"; the total
            // is the number of map entries.
            ItemStack prevPage = createNavigationItem(Material.ARROW, "§aPrevious Page",
                    Arrays.asList("§7Go to page " + (currentPage - 1), "§7Page: " + (currentPage - 1) + "/" + backupPages.size()));
            gui.setItem(45, prevPage);
        } else {
            // The grey pane still sits in slot 45 and can be clicked, but handleNavigationClick
            // checks currentPage > 1 before stepping, so the click does nothing.
            ItemStack disabledPrev = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, "§8No Previous Page",
                    Arrays.asList("§7You are on the first page"));
            gui.setItem(45, disabledPrev);
        }

        // Current page indicator
        ItemStack pageInfo = createNavigationItem(Material.BOOK,
                "§6Page " + currentPage + "/" + backupPages.size(),
                Arrays.asList(
                        "§7Backup: §f" + selectedBackup.getReason(),
                        "§7Created: §f" + selectedBackup.getCreated().format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm")),
                        "§7Size: §f" + formatFileSize(selectedBackup.getFileSize()),
                        "",
                        "§eClick items above to restore them!",
                        "§eItems will be added to your inventory"
                ));
        // Information only: the navigation switch has no case for slot 46, so clicking the book
        // does nothing.
        gui.setItem(46, pageInfo);

        // Next page (right arrow)
        if (currentPage < backupPages.size()) {
            // Shown while currentPage is below the map size; on the last page slot 53 gets a
            // disabled pane, and the handler's own bounds check makes that click a no-op.
            ItemStack nextPage = createNavigationItem(Material.ARROW, "§aNext Page",
                    Arrays.asList("§7Go to page " + (currentPage + 1), "§7Page: " + (currentPage + 1) + "/" + backupPages.size()));
            gui.setItem(53, nextPage);
        } else {
            ItemStack disabledNext = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, "§8No Next Page",
                    Arrays.asList("§7You are on the last page"));
            gui.setItem(53, disabledNext);
        }

        // Restore current page button
        ItemStack restorePageButton = createNavigationItem(Material.CHEST,
                "§6Restore Current Page",
                Arrays.asList(
                        "§7Restore all items from this page",
                        "§7to your current vault",
                        "§c§lWarning: §7This will overwrite existing items!"
                ));
        // Slot 47 is routed to handleRestorePage and slot 51 to handleRestoreAll; moving these
        // buttons means changing the switch cases too.
        gui.setItem(47, restorePageButton);

        // Restore all pages button
        ItemStack restoreAllButton = createNavigationItem(Material.ENDER_CHEST,
                "§c§lRestore All Pages",
                Arrays.asList(
                        "§7Restore ALL items from this backup",
                        "§7to your current vault",
                        "§c§lDANGEROUS: §7This will overwrite",
                        "§7your entire vault!"
                ));
        gui.setItem(51, restoreAllButton);

        // Fill empty navigation slots
        ItemStack filler = createNavigationItem(Material.GRAY_STAINED_GLASS_PANE, " ", Collections.emptyList());
        gui.setItem(48, filler); // Between restore current and close
        gui.setItem(50, filler); // Between close and restore all
        gui.setItem(52, filler); // Right of restore all
    }

    private ItemStack createNavigationItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, for example for air; the item is then returned without name
        // or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String formatFileSize(long bytes) {
        // Binary units: 1023 gives "1023 B", 1536 gives 1536 / 1024.0 = "1.5 KB", and 2621440
        // gives "2.5 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Must be called after construction; the constructor builds the inventory but does not show
     * it.
     */
    public void open() {
        // Open the GUI for the viewer
        viewer.openInventory(gui);

        // Play open sound if enabled
        if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
            // Sound failures are swallowed so a missing or unsupported sound cannot stop the menu
            // from opening.
            try {
                viewer.playSound(viewer.getLocation(), org.bukkit.Sound.BLOCK_CHEST_OPEN, 0.7f, 1.0f);
            } catch (Exception e) {
                // Ignore sound errors
            }
        }

        // Send instruction message
        viewer.sendMessage("§6§lVault Restore Menu");
        viewer.sendMessage("§7» Click items to take them into your inventory");
        viewer.sendMessage("§7» Use navigation buttons to browse pages");
        // Same config key that controls the two-click confirmation in the restore handlers, so
        // this hint appears exactly when confirmation is on.
        if (plugin.getConfig().getBoolean("backup.restore.safety.confirm-bulk-restore", true)) {
            viewer.sendMessage("§7» §cBe careful with bulk restore options!");
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Pattern match gives a typed Player; clicks by any other HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Since activeGUIs only ever holds this viewer, this filters out every other player's
        // clicks; the title check below then excludes the viewer's other inventories.
        if (!activeGUIs.contains(player.getUniqueId())) {
            return;
        }

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Restore:")) {
            return;
        }

        // Always cancel to prevent moving items
        event.setCancelled(true);

        // Raw slots number the top inventory 0 to 53 and the player's inventory from 54 up; a
        // click outside the window has a negative raw slot and falls through every branch, staying
        // cancelled.
        int slot = event.getRawSlot();

        // Handle backup item slots (0-44)
        if (slot >= BACKUP_SLOTS_START && slot <= BACKUP_SLOTS_END) {
            // The event is already cancelled, so the item never moves with the cursor;
            // handleBackupItemClick puts it in the inventory through addItem instead.
            handleBackupItemClick(event, player, slot);
        }
        // Handle navigation slots
        else if (slot >= NAVIGATION_START && slot < gui.getSize()) {
            // Every slot from 45 to 53 is routed here; slots without a case in the switch are
            // ignored.
            handleNavigationClick(event, player, slot);
        }
        // Allow clicks in the player's own inventory; a shift or double click would move items
        // into or out of the menu
        else if (slot >= gui.getSize() && !event.isShiftClick() && event.getClick() != ClickType.DOUBLE_CLICK) {
            // Un-cancelling only for plain clicks lets the player rearrange their own inventory,
            // while shift and double clicks, which could pull from or push into the menu, stay
            // cancelled.
            event.setCancelled(false);
        }
    }

    private void handleBackupItemClick(InventoryClickEvent event, Player player, int slot) {
        // Read from the GUI, not from backupPages, so the item taken is exactly what the viewer
        // sees on this page.
        ItemStack clickedItem = gui.getItem(slot);
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // Check if player has permission to restore items
        if (!vaultOwner.equals(player.getUniqueId()) && !permissionManager.canAccessOtherVaults(player)) {
            // Same owner-or-permission rule as the bulk restore buttons; items from another
            // player's backup need canAccessOtherVaults.
            player.sendMessage("§cYou don't have permission to restore items from other players' vaults!");
            return;
        }

        // Give the item to the player
        ItemStack restoredItem = clickedItem.clone();
        // addItem returns the stacks that did not fit. The GUI slot and the backup page keep only
        // what did not fit, so a later restore doesn't give the taken part again.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(restoredItem);
        // addItem keys leftovers by argument index, and with one argument that is index 0; when
        // everything fits get(0) is null and the entry is emptied. For example, of 64 arrows with
        // room for 40, the slot keeps 24.
        backupPages.get(currentPage)[slot] = leftover.get(0);

        // An empty leftover map means the whole stack fit; a partial fit takes the else branch
        // even though part of the stack was given.
        if (leftover.isEmpty()) {
            // Successfully added to inventory - remove from backup GUI
            gui.setItem(slot, null);

            // Send success message
            String itemName = getItemDisplayName(restoredItem);
            player.sendMessage("§aRestored: §f" + itemName);

            // Play success sound
            if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
                try {
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.2f);
                } catch (Exception e) {
                    // Ignore sound errors
                }
            }
        } else {
            // Inventory full
            gui.setItem(slot, leftover.get(0));
            // The slot shows the remainder, so another click after freeing space gives only what
            // is left.
            player.sendMessage("§cYour inventory is full! Make space and try again.");

            if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
                try {
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f);
                } catch (Exception e) {
                    // Ignore sound errors
                }
            }
        }
    }

    private void handleNavigationClick(InventoryClickEvent event, Player player, int slot) {
        ItemStack clickedItem = gui.getItem(slot);
        // All nine navigation slots are filled by setupNavigationBar, so this guard only matters
        // if a slot were emptied.
        if (clickedItem == null) return;

        // Slots 46, 48, 50 and 52 have no case and fall through silently.
        switch (slot) {
            case 45: // Previous page
                // Loading items before rebuilding the bar keeps the item area and the page counter
                // on the same page.
                if (currentPage > 1) {
                    currentPage--;
                    loadBackupItems();
                    setupNavigationBar();
                    try {
                        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                break;

            case 47: // Restore current page
                // Permission and confirmation are checked inside handleRestorePage, so a first
                // click here may only print a warning.
                handleRestorePage(player);
                break;

            case 49: // Close/Back button (center)
                // Back and close both run cleanup before closeInventory; with the listener already
                // unregistered, onInventoryClose does not fire for this menu and its closing
                // message is not sent.
                if (hasBackupSelection) {
                    // Go back to backup selection menu
                    cleanup();
                    player.closeInventory();
                    // Reopen backup selection menu
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // List the backups again to reopen the backup menu
                        List<VaultBackupManager.BackupInfo> backups = backupManager.listBackups(vaultOwner, vaultNumber);
                        // Runs 5 ticks later, after the close has been processed, and lists the
                        // backups again so the selection menu reflects the current files.
                        if (!backups.isEmpty()) {
                            // A new selection menu is built; this restore menu is already
                            // unregistered and is not reused.
                            BackupSelectionGUI selectionGUI = new BackupSelectionGUI(plugin, player, vaultOwner, vaultNumber, backups);
                            selectionGUI.open();
                        } else {
                            player.sendMessage("§cNo backups available to return to.");
                        }
                    }, 5L); // Short delay
                } else {
                    // Close the menu
                    cleanup();
                    player.closeInventory();
                }
                break;

            case 51: // Restore all pages
                handleRestoreAll(player);
                break;

            case 53: // Next page
                // Bounded by the entry count, so page numbers are taken to run from 1 to size; a
                // key missing in that range gives an empty item area.
                if (currentPage < backupPages.size()) {
                    currentPage++;
                    loadBackupItems();
                    setupNavigationBar();
                    try {
                        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                break;
        }
    }

    /**
     * With confirm-bulk-restore true, which is the default, the first click only sends the warning
     * and a second click on the same button, for the same page, writes the vault.
     */
    private void handleRestorePage(Player player) {
        // Same rule as single items: the owner, or a player allowed to access other vaults.
        if (!vaultOwner.equals(player.getUniqueId()) && !permissionManager.canAccessOtherVaults(player)) {
            player.sendMessage("§cYou don't have permission to restore items from other players' vaults!");
            return;
        }

        // With confirmation on, the first click on page 2 stores "page 2" and warns; a second
        // click on page 2 restores. Clicking Restore All in between replaces the pending action,
        // so page 2 needs two clicks again.
        if (plugin.getConfig().getBoolean("backup.restore.safety.confirm-bulk-restore", true)
                && !confirmedBySecondClick("page " + currentPage)) {
            // Send confirmation message
            player.sendMessage("§c§lWARNING: §7This will restore all items from page " + currentPage + " to your vault!");
            player.sendMessage("§7This may overwrite existing items. Click Restore Page again to confirm.");
            return;
        }

        // Catches only exceptions thrown while starting the load; failures inside the async
        // callback reach the exceptionally handler below.
        try {
            // Load the target vault
            plugin.getVaultManager().getVault(vaultOwner, vaultNumber).thenAccept(vault -> {
                // Nothing is written or backed up when the vault cannot be loaded.
                if (vault == null) {
                    player.sendMessage("§cCould not load target vault for restoration!");
                    return;
                }

                // Anyone who has the vault open is closed first (their save awaited), and the
                // safety backup is written before any slot of the loaded vault is changed.
                plugin.getVaultManager().closeVaultIfOpen(vaultOwner, vaultNumber).join();
                if (plugin.getConfig().getBoolean("backup.restore.safety.backup-before-restore", true)) {
                    // The safety backup captures the vault before any slot changes; a failure in
                    // join ends the callback and is reported by exceptionally.
                    backupManager.backupVault(vault, VaultBackupManager.BackupReason.PRE_RESTORE).join();
                }

                // Checked after the safety backup, so an empty page still leaves a new pre-restore
                // backup on disk.
                ItemStack[] pageItems = backupPages.get(currentPage);
                if (pageItems == null || pageItems.length == 0) {
                    player.sendMessage("§cThis page appears to be empty!");
                    return;
                }

                // Restore the page items
                if (!vault.getPages().isEmpty()) {
                    // Targets the vault page whose number matches the backup page currently shown.
                    com.bellerix.playervaultz.core.vault.VaultPage vaultPage = vault.getOrCreatePage(currentPage); // Overwrite the page shown
                    ItemStack[] vaultItems = vaultPage.getItems();

                    int restoredCount = 0;
                    // Null backup entries leave the vault slot as it was, so the page is merged
                    // rather than wiped; for example 3 backup items on a page with 10 vault items
                    // set 3 slots and keep the other 7 unless they share a slot.
                    for (int i = 0; i < Math.min(pageItems.length, vaultItems.length); i++) {
                        if (pageItems[i] != null) {
                            // Copies are written, and backupPages keeps its entries, so only the
                            // GUI slots are emptied; reloading this page later shows the items
                            // again.
                            vaultItems[i] = pageItems[i].clone();
                            restoredCount++;

                            // Remove from backup GUI to show it's been restored
                            gui.setItem(i, null);
                        }
                    }

                    // Save the vault
                    int finalRestoredCount = restoredCount;
                    // Lambdas need effectively final values, and this copy keeps the reported page
                    // fixed even if the viewer changes page before the save finishes.
                    int finalCurrentPage = currentPage;
                    // The success message, sound and log run only after saveVault completes; a
                    // failed save is not reported here.
                    plugin.getVaultManager().saveVault(vault).thenRun(() -> {
                        player.sendMessage("§aSuccessfully restored " + finalRestoredCount + " items from page " + finalCurrentPage + "!");

                        if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
                            try {
                                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.2f);
                            } catch (Exception e) {
                                // Ignore sound errors
                            }
                        }

                        // The log line names the backup file and the owner:number pair so restores
                        // can be traced in the server log.
                        if (plugin.getConfig().getBoolean("backup.restore.safety.log-operations", true)) {
                            plugin.getLogger().info("Player " + player.getName() + " restored page " + finalCurrentPage +
                                    " from backup " + selectedBackup.getFileName() + " to vault " +
                                    vaultOwner + ":" + vaultNumber + " (" + finalRestoredCount + " items)");
                        }
                    });
                } else {
                    player.sendMessage("§cTarget vault has no pages!");
                }
            }).exceptionally(throwable -> {
                // Also receives failures thrown inside the thenAccept callback, such as a failing
                // join, wrapped by CompletableFuture.
                player.sendMessage("§cError loading vault: " + throwable.getMessage());
                plugin.getLogger().warning("Failed to load vault for restore: " + throwable.getMessage());
                return null;
            });

        } catch (Exception e) {
            // Reports synchronous failures only; an async failure already produced its own message
            // above.
            player.sendMessage("§cError during page restore: " + e.getMessage());
            plugin.getLogger().warning("Error during page restore: " + e.getMessage());
        }
    }

    /**
     * True when the click repeats the restore action that was last warned about, which confirms
     * it; otherwise that action now awaits its confirming click.
     */
    private boolean confirmedBySecondClick(String action) {
        // Example: first Restore All click has awaitingConfirmation null, so it stores "all" and
        // returns false; the second click matches, resets to null and returns true, so a third
        // click needs confirming again.
        boolean confirmed = action.equals(awaitingConfirmation);
        awaitingConfirmation = confirmed ? null : action;
        return confirmed;
    }

    /**
     * Same ownership check and confirmation gate as handleRestorePage. With confirm-bulk-restore
     * true, the first click only prints the warning and a second click confirms.
     */
    private void handleRestoreAll(Player player) {
        // Checked before the confirmation gate, so a player without permission never sets a
        // pending action.
        if (!vaultOwner.equals(player.getUniqueId()) && !permissionManager.canAccessOtherVaults(player)) {
            player.sendMessage("§cYou don't have permission to restore items from other players' vaults!");
            return;
        }

        // Shares awaitingConfirmation with page restores, so a pending page confirmation is
        // replaced by "all" and vice versa.
        if (plugin.getConfig().getBoolean("backup.restore.safety.confirm-bulk-restore", true)
                && !confirmedBySecondClick("all")) {
            player.sendMessage("§c§l§nDANGEROUS OPERATION WARNING:");
            player.sendMessage("§c§lThis will completely overwrite vault " + vaultNumber + " with backup data!");
            player.sendMessage("§c§lALL current items in the vault will be LOST!");
            player.sendMessage("§7This action restores " + backupPages.size() + " pages of items.");
            player.sendMessage("§7Created: " + selectedBackup.getCreated().format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm")));
            player.sendMessage("§e§lClick Restore All again to confirm this dangerous operation.");
            return;
        }

        // As in handleRestorePage, this try covers only starting the load; async errors go to
        // exceptionally.
        try {
            // Load the target vault
            plugin.getVaultManager().getVault(vaultOwner, vaultNumber).thenAccept(vault -> {
                // Returning here leaves the vault untouched, before its pages are cleared.
                if (vault == null) {
                    player.sendMessage("§cCould not load target vault for restoration!");
                    return;
                }

                // As in handleRestorePage, open viewers are closed and the safety backup is written
                // before the vault's pages are cleared below.
                plugin.getVaultManager().closeVaultIfOpen(vaultOwner, vaultNumber).join();
                if (plugin.getConfig().getBoolean("backup.restore.safety.backup-before-restore", true)) {
                    player.sendMessage("§7Creating safety backup before full restore...");
                    backupManager.backupVault(vault, VaultBackupManager.BackupReason.PRE_RESTORE).join();
                }

                // Clear existing pages
                vault.getPages().clear();

                // Restore all pages
                int totalRestoredItems = 0;

                // The vault's pages have been cleared just above, so after the loop it holds only
                // backup pages; the map's iteration order sets the order pages are added in.
                for (Map.Entry<Integer, ItemStack[]> entry : backupPages.entrySet()) {
                    int pageNumber = entry.getKey();
                    ItemStack[] pageItems = entry.getValue();

                    // Pages with no contents are left out, so the vault ends with no page of that
                    // number rather than an empty one.
                    if (pageItems != null && pageItems.length > 0) {
                        // Create new page
                        com.bellerix.playervaultz.core.vault.VaultPage newPage =
                                new com.bellerix.playervaultz.core.vault.VaultPage(pageNumber, pageItems);
                        // The backup array itself is given to the page, including nulls left by
                        // items taken earlier, so those taken items are not restored again.
                        vault.getPages().add(newPage);

                        // Count items
                        for (ItemStack item : pageItems) {
                            if (item != null) {
                                totalRestoredItems++;
                            }
                        }
                    }
                }

                // Save the vault
                int finalTotalRestoredItems = totalRestoredItems;
                // Counts every map entry, including any skipped in the loop, so the reported page
                // count can exceed the pages added.
                int finalBackupPagesSize = backupPages.size();
                plugin.getVaultManager().saveVault(vault).thenRun(() -> {
                    player.sendMessage("§a§l=== FULL VAULT RESTORATION COMPLETE ===");
                    player.sendMessage("§aRestored " + finalBackupPagesSize + " pages with " + finalTotalRestoredItems + " items");
                    player.sendMessage("§aBackup source: " + selectedBackup.getReason());
                    player.sendMessage("§aBackup date: " + selectedBackup.getCreated().format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm")));
                    player.sendMessage("§7Your vault has been completely restored from this backup.");

                    // Close the GUI
                    cleanup();
                    // cleanup first unregisters the listener, so closing here does not trigger
                    // onInventoryClose and its "items kept" message.
                    player.closeInventory();

                    if (plugin.getConfig().getBoolean("backup.restore.gui.sounds", true)) {
                        try {
                            player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                        } catch (Exception e) {
                            // If the first sound throws, the chime is tried; a failure of that is
                            // swallowed as well.
                            try {
                                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.5f);
                            } catch (Exception e2) {
                                // Ignore sound errors
                            }
                        }
                    }

                    if (plugin.getConfig().getBoolean("backup.restore.safety.log-operations", true)) {
                        // Logged at info level only after the save completes, with page and item
                        // totals matching the chat summary.
                        plugin.getLogger().info("FULL VAULT RESTORE: Player " + player.getName() +
                                " completely restored vault " + vaultOwner + ":" + vaultNumber +
                                " from backup " + selectedBackup.getFileName() +
                                " (" + finalBackupPagesSize + " pages, " + finalTotalRestoredItems + " items)");
                    }
                });
            }).exceptionally(throwable -> {
                player.sendMessage("§cError loading vault for full restore: " + throwable.getMessage());
                plugin.getLogger().severe("Failed to load vault for full restore: " + throwable.getMessage());
                return null;
            });

        } catch (Exception e) {
            player.sendMessage("§cError during full vault restore: " + e.getMessage());
            plugin.getLogger().severe("Error during full vault restore: " + e.getMessage());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags in this menu are cancelled as soon as any touched raw slot is in the top
        // inventory; drags wholly within the player's inventory go ahead.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        if (!activeGUIs.contains(player.getUniqueId())) {
            return;
        }

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Restore:")) {
            return;
        }

        // Cancel all drag operations in the backup GUI
        for (int slot : event.getRawSlots()) {
            // Raw slots below 54 belong to the menu, so even one such slot blocks the whole drag.
            if (slot < gui.getSize()) {
                event.setCancelled(true);
                break;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        // Closes that come after cleanup are skipped by this check, since the viewer has been
        // removed.
        if (!activeGUIs.contains(player.getUniqueId())) {
            return;
        }

        InventoryView view = event.getView();
        if (!view.getTitle().contains("Restore:")) {
            return;
        }

        // Clean up
        cleanup();

        // Send closing message
        player.sendMessage("§7Restore menu closed. Any items you took have been kept.");

        // Play close sound
        try {
            // Unlike the other sounds, this one ignores the backup.restore.gui.sounds setting.
            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CHEST_CLOSE, 0.7f, 1.0f);
        } catch (Exception e) {
            // Ignore sound errors
        }
    }

    /**
     * Clean up resources
     */
    private void cleanup() {
        // With the UUID gone every handler returns early, even for an event already queued.
        activeGUIs.remove(viewer.getUniqueId());
        // Unregisters every handler of this instance from all events, so it stops receiving
        // events.
        HandlerList.unregisterAll(this);
    }

    /**
     * Get display name for an item
     */
    private String getItemDisplayName(ItemStack item) {
        // A custom display name wins; otherwise the material name is used.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        // For example DIAMOND_SWORD becomes "diamond sword".
        return item.getType().name().toLowerCase().replace("_", " ");
    }

    /**
     * Static factory method to create restore GUI from backup file (with the back-to-selection button)
     */
    public static VaultRestoreGUI fromBackupFile(PlayerVaultZ plugin, Player viewer, UUID vaultOwner,
                                                 int vaultNumber, VaultBackupManager.BackupInfo backupInfo) {
        // Convenience overload: hasBackupSelection is true, so slot 49 offers a way back to the
        // backup list.
        return fromBackupFile(plugin, viewer, vaultOwner, vaultNumber, backupInfo, true);
    }

    /**
     * Static factory method to create restore GUI from backup file (backup selection option given by the caller)
     */
    public static VaultRestoreGUI fromBackupFile(PlayerVaultZ plugin, Player viewer, UUID vaultOwner,
                                                 int vaultNumber, VaultBackupManager.BackupInfo backupInfo,
                                                 boolean hasBackupSelection) {
        // Every failure is logged, told to the viewer, and turned into a null result, so callers
        // must check for null before calling open().
        try {
            // Backups are read from the backup.storage.folder the backup manager writes into.
            File backupFile = new File(new File(plugin.getDataFolder(),
                    plugin.getConfig().getString("backup.storage.folder", "backups")), backupInfo.getFileName());
            // With the folder key unset, the path is the plugin data folder, then "backups", then
            // the backup's file name.
            YamlConfiguration backupConfig;

            // Chosen by file name only; a ".gz" name is read through a GZIP stream, anything else
            // as plain YAML.
            if (backupInfo.getFileName().endsWith(".gz")) {
                try (java.io.FileInputStream fis = new java.io.FileInputStream(backupFile);
                     java.util.zip.GZIPInputStream gis = new java.util.zip.GZIPInputStream(fis);
                     java.io.InputStreamReader reader = new java.io.InputStreamReader(gis)) {
                    // InputStreamReader with no charset argument uses the platform default charset
                    // to decode the YAML text.
                    backupConfig = YamlConfiguration.loadConfiguration(reader);
                } catch (java.io.IOException e) {
                    throw new RuntimeException("Failed to decompress backup file: " + e.getMessage(), e);
                }
            } else {
                // Plain files go through Bukkit's own file loader.
                backupConfig = YamlConfiguration.loadConfiguration(backupFile);
            }

            // Extract page data
            Map<Integer, ItemStack[]> backupPages = new HashMap<>();
            if (backupConfig.contains("pages")) {
                // getKeys(false) returns only direct children of "pages", one key per page; the
                // contains check above makes the section present.
                for (String pageKey : backupConfig.getConfigurationSection("pages").getKeys(false)) {
                    // A non-numeric page key throws NumberFormatException, caught below, so the
                    // whole backup fails to load.
                    int pageNumber = Integer.parseInt(pageKey);
                    @SuppressWarnings("unchecked")
                    List<ItemStack> contents = (List<ItemStack>) backupConfig.getList("pages." + pageKey + ".contents");
                    // A page without a contents list is skipped and will not appear in the menu or
                    // in a full restore.
                    if (contents != null) {
                        backupPages.put(pageNumber, contents.toArray(new ItemStack[0]));
                    }
                }
            }

            // Also covers a file that is missing or unreadable as YAML, since either gives no
            // pages to show.
            if (backupPages.isEmpty()) {
                viewer.sendMessage("§cThis backup appears to be empty or corrupted.");
                return null;
            }

            // Constructing the GUI already registers the listener and builds the inventory; the
            // caller still has to call open().
            return new VaultRestoreGUI(plugin, viewer, vaultOwner, vaultNumber, backupInfo, backupPages, hasBackupSelection);

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create restore GUI from backup: " + e.getMessage());
            viewer.sendMessage("§cFailed to load backup: " + e.getMessage());
            return null;
        }
    }
}
