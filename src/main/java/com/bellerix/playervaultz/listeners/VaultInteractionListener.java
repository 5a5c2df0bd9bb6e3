package com.bellerix.playervaultz.listeners;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.storage.VaultSaveQueue;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.security.VaultSecurityManager;
import com.bellerix.playervaultz.ui.VaultGUI;
import com.bellerix.playervaultz.ui.search.AnvilSearchGUI;
import com.bellerix.playervaultz.util.BlacklistManager;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.Plugin;

/**
 * Handles all inventory interactions within vault GUIs to prevent item loss
 * Uses HIGHEST priority so our logic runs after lower-priority listeners
 * Navigation slots (45-53) are protected from modification
 */
public class VaultInteractionListener implements Listener {
    
    private final VaultManager vaultManager;
    private final BlacklistManager blacklistManager;
    private final VaultSaveQueue saveQueue;
    private final Logger logger;
    private final PlayerVaultZ plugin;
    
    public VaultInteractionListener(VaultManager vaultManager, BlacklistManager blacklistManager, Logger logger) {
        this.vaultManager = vaultManager;
        this.blacklistManager = blacklistManager;
        this.logger = logger;
        // The listener must be built after the plugin is registered under this name. A missing
        // plugin would fail on the next line.
        this.plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        this.saveQueue = plugin.getSaveQueue();
    }
    
    
    /**
     * Handles inventory click events at HIGHEST priority
     * Use case: Prevents item loss and enforces protection rules for vault inventories
     * Note: ignoreCancelled=false ensures we process even if another plugin cancelled it
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        // Handle anvil search GUI. Every anvil view takes this branch; whether it is a search
        // depends only on the session lookup.
        if (event.getView() instanceof AnvilView anvilView) {
            Vault searchVault = plugin.getSearchSession(player);
            // An anvil without a search session returns without cancelling, so ordinary anvils
            // behave normally.
            if (searchVault != null) {
                // Cancel all clicks in the search anvil - it has no vault inventory
                event.setCancelled(true);
                
                // Process if they clicked output slot
                if (event.getRawSlot() == 2) {
                    // Raw slot 2 is the anvil result slot. The rename text is read before closing,
                    // while the view is still open, and the session is dropped first so the close
                    // handler has nothing left to clear.
                    String query = anvilView.getRenameText();
                    plugin.removeSearchSession(player);
                    player.closeInventory();
                    
                    // A null or blank query just closes the anvil without searching.
                    if (query != null && !query.isBlank()) {
                        // The search runs off the main thread.
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            AnvilSearchGUI.performSearch(plugin, player, searchVault, query);
                        });
                    }
                    return;
                }
            }
            return; // Anvil views are never vault inventories
        }
        
        Inventory topInventory = event.getInventory();
        InventoryHolder topHolder = topInventory.getHolder();
        
        // Check if this is one of our vault inventories
        if (!isVaultInventory(topHolder)) {
            // Not our inventory - let it pass through unmodified
            return;
        }
        
        // Get the active GUI for this player - must match the holder
        VaultGUI vaultGUI = vaultManager.getActiveGUI(player);
        // This is an identity check. The holder must be the exact GUI object tracked for this
        // player, not just any VaultGUI.
        if (vaultGUI == null || vaultGUI != topHolder) {
            // Not the player's active vault GUI - ignore
            return;
        }
        
        // Critical: Verify the inventory is still valid
        if (!vaultGUI.isCurrentInventory(topInventory)) {
            // Ghost inventory detected - completely reject
            event.setCancelled(true);
            return;
        }
        
        // In raw numbering the top inventory takes 0 to size-1 and the player inventory follows.
        // Raw slots 45 to 53 are treated as navigation regardless of topInventorySize.
        int clickedSlot = event.getRawSlot();
        int topInventorySize = topInventory.getSize();
        
        // NAVIGATION SLOTS: 45-53 MUST be completely protected
        if (clickedSlot >= 45 && clickedSlot < 54) {
            // Cancel and handle navigation
            event.setCancelled(true);
            
            // Debug log navigation click details
            debugLog("Navigation slot " + clickedSlot + " clicked by " + player.getName() + 
                    " - Click type: " + event.getClick() + 
                    " - Current item: " + (event.getCurrentItem() != null ? event.getCurrentItem().getType() : "null") +
                    " - Cursor: " + (event.getCursor() != null ? event.getCursor().getType() : "null") +
                    " - Cancelled: " + event.isCancelled());
            
            // Process navigation click only if slot is clickable
            if (vaultGUI.isNavigationClickable(clickedSlot)) {
                // Non-clickable navigation slots are still cancelled, just not handled. The event
                // is cancelled again afterwards in case the handler cleared it.
                vaultGUI.handleNavigationClick(clickedSlot, player, event.getClick());
            }
            
            // Cancel again in case the navigation handler changed it
            event.setCancelled(true);
            
            // Do NOT execute any other code - return immediately
            return;
        }
        
        // Determine the action type
        if (clickedSlot >= 0 && clickedSlot < topInventorySize) {
            // Clicking in top inventory
            if (clickedSlot >= 0 && clickedSlot < 45) {
                // Clicking in vault storage area (0-44)
                
                // The item a click places in the slot: the cursor's, or the hotbar's or off hand's
                // that a key swaps in
                ItemStack placed = event.getClick() == ClickType.NUMBER_KEY ? player.getInventory().getItem(event.getHotbarButton())
                        : event.getClick() == ClickType.SWAP_OFFHAND ? player.getInventory().getItemInOffHand() : event.getCursor();
                
                // Check blacklist for items being moved into vault
                if (event.isShiftClick() && event.getClickedInventory() == player.getInventory()) {
                    // Shift-clicking from player inventory to vault
                    if (event.getCurrentItem() != null && 
                        blacklistManager.isBlacklisted(event.getCurrentItem(), player)) {
                        // Cancelling before the dirty mark below leaves the vault unmarked for a
                        // denied item.
                        event.setCancelled(true);
                        blacklistManager.sendDeniedMessage(player);
                        return;
                    }
                } else if (!event.isShiftClick() && placed != null && 
                          event.getClickedInventory() != player.getInventory()) {
                    // Placing cursor, hotbar or off hand item into vault
                    if (blacklistManager.isBlacklisted(placed, player)) {
                        event.setCancelled(true);
                        blacklistManager.sendDeniedMessage(player);
                        return;
                    }
                }
                
                // The security checks: the cursor's item placed in the slot is a deposit, the
                // slot's item taken out (picked up, shift-moved or swapped) a withdrawal
                ItemStack current = event.getCurrentItem();
                boolean placing = !event.isShiftClick() && placed != null;
                if (placing && deniedBySecurity(event, player, placed, vaultGUI, true)
                        || current != null && (!placing || !current.isSimilar(placed))
                        && deniedBySecurity(event, player, current, vaultGUI, false)) {
                    return;
                }
                
                // Mark vault as dirty for any vault modifications
                Vault vault = vaultGUI.getCurrentVault();
                if (vault != null) {
                    // Any permitted click in slots 0 to 44 marks the vault dirty, even one that
                    // moves nothing. That is what makes the close handler save.
                    vault.markDirty();
                }
            } else {
                // Top inventory slot outside the storage and navigation areas
                event.setCancelled(true);
                // Top slots at 54 or above are neither storage nor navigation and are always
                // blocked.
                return;
            }
        } else {
            // Clicking in player inventory
            // Always allow player inventory interactions within our GUI
            
            // Check for shift-click to vault
            if (event.isShiftClick() && event.getCurrentItem() != null) {
                // Shift-clicking from player inventory to vault
                if (blacklistManager.isBlacklisted(event.getCurrentItem(), player)) {
                    // Shift-clicking a blacklisted item from the player inventory is denied here.
                    // Other player-inventory clicks pass through untouched.
                    event.setCancelled(true);
                    blacklistManager.sendDeniedMessage(player);
                    return;
                }
                if (deniedBySecurity(event, player, event.getCurrentItem(), vaultGUI, true)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Handles inventory drag events - protects navigation slots and enforces the blacklist
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        Inventory topInventory = event.getInventory();
        InventoryHolder topHolder = topInventory.getHolder();
        
        // Check if this is one of our vault inventories
        if (!isVaultInventory(topHolder)) {
            return;
        }
        
        // Get the active GUI for this player - must match the holder
        VaultGUI vaultGUI = vaultManager.getActiveGUI(player);
        if (vaultGUI == null || vaultGUI != topHolder) {
            // Not the player's active vault GUI - ignore
            return;
        }
        
        // Critical: Verify the inventory is still valid
        if (!vaultGUI.isCurrentInventory(topInventory)) {
            // Drags over a stale inventory are cancelled, matching the click handler.
            event.setCancelled(true);
            return;
        }
        
        // Check if any dragged slots affect navigation (slots 45-53)
        boolean affectsNavigation = event.getRawSlots().stream()
            .anyMatch(slot -> slot >= 45 && slot < 54);
        
        // One navigation slot anywhere in the drag cancels the whole drag, including its storage
        // slots.
        if (affectsNavigation) {
            // Navigation slots are ALWAYS protected
            event.setCancelled(true);
            return;
        }
        
        // Check if dragging into vault area
        boolean affectsVault = event.getRawSlots().stream()
            .anyMatch(slot -> slot >= 0 && slot < 45);
        
        // The old cursor is the stack being spread, so it is the item checked against the
        // blacklist.
        if (affectsVault) {
            // Check blacklist for dragged items
            if (event.getOldCursor() != null && 
                blacklistManager.isBlacklisted(event.getOldCursor(), player)) {
                event.setCancelled(true);
                blacklistManager.sendDeniedMessage(player);
                return;
            }
            if (deniedBySecurity(event, player, event.getOldCursor(), vaultGUI, true)) {
                return;
            }
            
            // Mark vault as dirty if modifying vault items
            Vault vault = vaultGUI.getCurrentVault();
            if (vault != null) {
                vault.markDirty();
            }
        }
    }
    
    /**
     * Handles inventory close events - saves and clears session
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        
        // Check for anvil search GUI close
        if (event.getView() instanceof AnvilView) {
            // Closing any anvil view drops the search session. This is harmless when the result
            // click already removed it.
            plugin.removeSearchSession(player);
            return;
        }
        
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();
        
        // Check if this is one of our vault inventories
        if (!isVaultInventory(holder)) {
            return;
        }
        
        // Get the active GUI for this player
        VaultGUI vaultGUI = vaultManager.getActiveGUI(player);
        // Closing a GUI that is not the tracked one neither saves nor clears the session.
        if (vaultGUI == null || vaultGUI != holder) {
            // Ghost inventory close - ignore
            return;
        }
        
        // Critical: Verify the inventory is still valid
        if (!vaultGUI.isCurrentInventory(inventory)) {
            // Ghost inventory closing - ignore
            return;
        }
        
        // Let the GUI handle its own close first
        vaultGUI.onInventoryClose();
        
        // Then trigger immediate save through queue
        Vault vault = vaultGUI.getCurrentVault();
        // The GUI's own close runs first, so this dirty check and save see whatever state it
        // leaves behind. Clean vaults are not queued.
        if (vault != null && vault.isDirty()) {
            // Queue immediate save for vault close
            CompletableFuture<VaultSaveQueue.SaveResult> saveFuture = saveQueue.queueSave(
                vault, 
                VaultSaveQueue.SavePriority.IMMEDIATE,
                VaultSaveQueue.SaveReason.VAULT_CLOSE
            );
            
            debugLog("Queued immediate save for vault " + vault.getIdentifier() + " on close");
            
            // Handle the save result
            saveFuture.thenAccept(result -> {
                // Results other than SUCCESS and FAILED are not logged.
                if (result == VaultSaveQueue.SaveResult.SUCCESS) {
                    debugLog("Vault " + vault.getIdentifier() + " saved successfully on close");
                } else if (result == VaultSaveQueue.SaveResult.FAILED) {
                    logger.warning("Failed to save vault " + vault.getIdentifier() + " on close!");
                }
            }).exceptionally(ex -> {
                logger.severe("Exception saving vault " + vault.getIdentifier() + ": " + ex.getMessage());
                return null;
            });
        }
        
        // Finally clear the GUI from active sessions
        vaultManager.closeVaultForPlayer(player);
    }
    
    /**
     * Final check at MONITOR priority that keeps navigation slot clicks cancelled
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickFinalCheck(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        Inventory topInventory = event.getInventory();
        InventoryHolder topHolder = topInventory.getHolder();
        
        // Quick check - is this our inventory?
        if (!isVaultInventory(topHolder)) {
            return;
        }
        
        // Only the player's active vault GUI is checked
        VaultGUI vaultGUI = vaultManager.getActiveGUI(player);
        if (vaultGUI == null || vaultGUI != topHolder) {
            return;
        }
        
        if (!vaultGUI.isCurrentInventory(topInventory)) {
            return;
        }
        
        int clickedSlot = event.getRawSlot();
        
        // FINAL CHECK: Force cancel ONLY navigation slots (45-53) 
        // Vault slots (0-44) and player inventory should NOT be force-cancelled here
        if (clickedSlot >= 45 && clickedSlot < 54) {
            // Other plugins may clear cancellation after the HIGHEST handler. Re-cancelling at
            // MONITOR makes navigation slot clicks stay cancelled.
            event.setCancelled(true);
            debugLog("FORCED cancellation of navigation slot " + clickedSlot + " for " + player.getName());
        }
    }
    
    /**
     * Handle player disconnect to ensure vault is saved
     * Priority MONITOR - just observe and cleanup, don't modify vault contents
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Check if player has active vault
        VaultGUI activeGUI = vaultManager.getActiveGUI(player);
        // The open vault is queued before the session is cleared, since clearing it loses the
        // reference.
        if (activeGUI != null) {
            Vault vault = activeGUI.getCurrentVault();
            if (vault != null && vault.isDirty()) {
                // Queue high priority save for disconnect
                saveQueue.queueSave(
                    vault,
                    VaultSaveQueue.SavePriority.HIGH,
                    VaultSaveQueue.SaveReason.PLAYER_QUIT
                );
                
                debugLog("Queued high-priority save for vault " + vault.getIdentifier() + " on player quit");
            }
        }
        
        // Clean up active session
        vaultManager.closeVaultForPlayer(player);
        
        // Also save any other dirty cached vaults for this player
        vaultManager.getAllVaultsForPlayer(player.getUniqueId()).forEach(vault -> {
            // Every other cached vault of the player that is still dirty is also queued at HIGH
            // priority. These futures are not observed.
            if (vault.isDirty()) {
                // Queue save for any other dirty vaults
                saveQueue.queueSave(
                    vault,
                    VaultSaveQueue.SavePriority.HIGH,
                    VaultSaveQueue.SaveReason.PLAYER_QUIT
                );
            }
        });
    }
    
    /**
     * Runs the security manager's deposit or withdrawal check for an item going into or out of the
     * vault's slots; a denial cancels the event and sends its reason
     */
    private boolean deniedBySecurity(Cancellable event, Player player, ItemStack item, VaultGUI vaultGUI, boolean deposit) {
        VaultSecurityManager security = plugin.getSecurityManager();
        if (security == null || item == null || item.getType().isAir()) {
            return false;
        }
        VaultSecurityManager.SecurityResult result = deposit
                ? security.checkItemDeposit(player, item, vaultGUI.getCurrentVault())
                : security.checkItemWithdrawal(player, item, vaultGUI.getCurrentVault());
        if (result.isAllowed()) {
            return false;
        }
        event.setCancelled(true);
        player.sendMessage(result.getReason());
        return true;
    }
    
    /**
     * Checks if an inventory holder is one of our vault GUIs
     */
    private boolean isVaultInventory(InventoryHolder holder) {
        // Only actual VaultGUI instances are considered vaults
        return holder instanceof VaultGUI;
    }
    
    /**
     * Logs debug messages if enabled
     */
    private void debugLog(String message) {
        Plugin pvz = Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        if (pvz instanceof PlayerVaultZ playerVaultZ && playerVaultZ.isDebugMode()) {
            logger.info("[DEBUG] VaultInteractionListener: " + message);
        }
    }
}
