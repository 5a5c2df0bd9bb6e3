package com.bellerix.playervaultz.ui.navigation;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.permissions.PermissionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Represents the navigation bar that appears at the bottom of vault inventories.
 * Manages navigation buttons and provides methods to interact with them.
 */
public class NavigationBar {
    
    // Navigation bar slot constants (bottom row of 54-slot inventory: slots 45-53)
    public static final int PREVIOUS_BUTTON_SLOT = 45;
    public static final int FILLER_SLOT_1 = 46;       // Decorative filler (left side)
    public static final int FILLER_SLOT_2 = 47;
    public static final int PAGE_INFO_SLOT = 48;      // Main page indicator
    public static final int FILLER_SLOT_3 = 49;
    public static final int FILLER_SLOT_4 = 50;       // Decorative filler (right side)
    public static final int VAULT_INFO_SLOT = 51;     // Vault info display
    public static final int SEARCH_BUTTON_SLOT = 52;  // Search/lookup button
    public static final int NEXT_BUTTON_SLOT = 53;    // Next page button
    
    private final NavigationStyle style;
    private final Map<Integer, NavigationButton> buttons;
    private final Logger logger;
    
    /**
     * Creates a new navigation bar with the specified style.
     * 
     * @param style The navigation style to use
     */
    public NavigationBar(NavigationStyle style) {
        this.style = style;
        this.buttons = new HashMap<>();
        // Bukkit returns null when no plugin of this name is loaded, so constructing a bar before
        // PlayerVaultZ is registered throws a NullPointerException here.
        this.logger = Bukkit.getPluginManager().getPlugin("PlayerVaultZ").getLogger();
    }
    
    /**
     * Creates a navigation bar for the given vault and page information.
     * 
     * @param style The navigation style
     * @param vault The current vault
     * @param currentPage The current page number
     * @param player The player viewing the vault
     * @param permissionManager The permission manager (can be null for safe navigation)
     * @return A configured NavigationBar instance
     */
    public static NavigationBar create(NavigationStyle style, Vault vault, int currentPage, Player player, PermissionManager permissionManager) {
        NavigationBar navBar = new NavigationBar(style);
        navBar.buildNavigation(vault, currentPage, player, permissionManager);
        return navBar;
    }
    
    /**
     * Creates a navigation bar for the given vault and page information.
     * 
     * @param style The navigation style
     * @param vault The current vault
     * @param currentPage The current page number
     * @param player The player viewing the vault
     * @return A configured NavigationBar instance
     */
    public static NavigationBar create(NavigationStyle style, Vault vault, int currentPage, Player player) {
        NavigationBar navBar = new NavigationBar(style);
        navBar.buildNavigation(vault, currentPage, player, null);
        return navBar;
    }
    
    /**
     * Builds the navigation bar for the given vault and page.
     * 
     * @param vault The current vault
     * @param currentPage The current page number
     * @param player The player viewing the vault
     * @param permissionManager The permission manager (can be null for safe navigation)
     */
    private void buildNavigation(Vault vault, int currentPage, Player player, PermissionManager permissionManager) {
        // Clearing first lets update() rebuild on the same instance without leaving any entry from
        // the previous page behind.
        buttons.clear();
        
        // The message is concatenated before debugLog checks debug mode, so vault must be non-null
        // even when debug output is off.
        debugLog("Building navigation for vault " + vault.getIdentifier() + ", page " + currentPage);
        
        // Previous button (left arrow) - slot 45
        boolean hasPrevious = currentPage > 1;
        // The button is still marked clickable on page 1, since NavigationButton only changes its
        // look from hasPrevious; handleClick repeats the page check.
        buttons.put(PREVIOUS_BUTTON_SLOT, new NavigationButton(
            NavigationButton.ButtonType.PREVIOUS_PAGE,
            PREVIOUS_BUTTON_SLOT,
            style,
            hasPrevious
        ));
        
        // Next button (right arrow) - slot 53
        boolean hasNext = vault.hasPage(currentPage + 1);
        // If we have permission management, check if user can access next vault
        boolean canAccessNext = true;
        if (permissionManager != null) {
            // Page numbers double as vault numbers here, so page 3 asks for permission on vault 4.
            int nextVaultNumber = currentPage + 1;
            canAccessNext = permissionManager.canAccessVault(player, nextVaultNumber);
            debugLog("Permission check for vault " + nextVaultNumber + ": " + canAccessNext);
        }
        
        // Argument order matters: NavigationButton reads data[0] as the permission flag and
        // data[1] as whether the next vault exists.
        if (canAccessNext) {
            buttons.put(NEXT_BUTTON_SLOT, new NavigationButton(
                NavigationButton.ButtonType.NEXT_PAGE,
                NEXT_BUTTON_SLOT,
                style,
                true, // Always clickable if user has permission
                hasNext // Whether the next vault already exists
            ));
        } else {
            // No permission - show locked state
            buttons.put(NEXT_BUTTON_SLOT, new NavigationButton(
                NavigationButton.ButtonType.NEXT_PAGE,
                NEXT_BUTTON_SLOT,
                style,
                false, // Not clickable
                false // Won't exist
            ));
        }
        
        // Page info (center) - slot 48
        int totalPages = vault.getMaxPageNumber();
        // The page values are autoboxed to Integer and read back by cast, so this pair must stay
        // (current, total) in that order.
        buttons.put(PAGE_INFO_SLOT, new NavigationButton(
            NavigationButton.ButtonType.PAGE_INFO,
            PAGE_INFO_SLOT,
            style,
            currentPage,
            totalPages
        ));
        
        // Vault info - slot 51 (shows vault owner/number)
        String ownerName = getPlayerName(vault.getOwner(), player);
        // The owner name must come first as a String and the vault number second, matching the
        // casts in createVaultInfoItem.
        buttons.put(VAULT_INFO_SLOT, new NavigationButton(
            NavigationButton.ButtonType.VAULT_INFO,
            VAULT_INFO_SLOT,
            style,
            ownerName,
            vault.getVaultNumber()
        ));
        
        // Search button - slot 52
        buttons.put(SEARCH_BUTTON_SLOT, new NavigationButton(
            NavigationButton.ButtonType.SEARCH,
            SEARCH_BUTTON_SLOT,
            style
        ));
        
        // Fill empty slots with decorative items
        fillDecorativeSlots();
    }
    
    /**
     * Fills unused slots in the navigation bar with decorative items.
     */
    private void fillDecorativeSlots() {
        // One filler stack is shared by all four slots; each anonymous button hands out a clone so
        // the shared instance is never changed.
        ItemStack filler = createFillerItem();
        
        // Fill the empty slots between components
        int[] fillerSlots = {
            FILLER_SLOT_1, FILLER_SLOT_2,  // Between prev and center
            FILLER_SLOT_3, FILLER_SLOT_4   // Between center and vault info
        };
        
        // Slot 48 holds the page indicator and is not in this list, so the four neighbours around
        // it are the only slots filled here.
        for (int slot : fillerSlots) {
            if (!buttons.containsKey(slot)) {
                // The super constructor still builds a "Page 0 of 0" item, but it is never shown
                // because getItemStack is overridden below.
                buttons.put(slot, new NavigationButton(
                    NavigationButton.ButtonType.PAGE_INFO, // Use existing type
                    slot,
                    style,
                    0, 0 // Empty data
                ) {
                    @Override
                    public boolean isClickable() {
                        return false;
                    }
                    
                    @Override
                    public ItemStack getItemStack() {
                        return filler.clone();
                    }
                });
            }
        }
    }
    
    /**
     * Creates a filler item based on the current style.
     * 
     * @return A filler ItemStack
     */
    private ItemStack createFillerItem() {
        // The switch expression has no default, so a new NavigationStyle constant will not compile
        // until a filler case is added here.
        Material fillerMaterial = switch (style) {
            case GLASS_PANES -> Material.BLACK_STAINED_GLASS_PANE;
            case ARROWS, BOOKS, PLAYER_HEADS -> Material.GRAY_STAINED_GLASS_PANE;
            // With CUSTOM the filler slots are set to air and appear empty.
            case CUSTOM -> Material.AIR;
        };
        
        return new ItemStack(fillerMaterial);
    }
    
    /**
     * Gets a player's name from their UUID, with fallback handling.
     * 
     * @param playerId The player's UUID
     * @param viewer The player viewing the vault
     * @return The player's name or a fallback
     */
    private String getPlayerName(UUID playerId, Player viewer) {
        // If it's the viewer's own vault, show "You"
        if (playerId.equals(viewer.getUniqueId())) {
            // The owner check comes first, so a player viewing their own vault always sees "You"
            // rather than their own name.
            return "You";
        }
        
        // Try to get online player name
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }
        
        // Try to get offline player name
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        String name = offlinePlayer.getName();
        return name != null ? name : "Unknown Player";
    }
    
    /**
     * Gets the navigation button at the specified slot.
     * 
     * @param slot The slot number (45-53)
     * @return The NavigationButton at that slot, or null if none
     */
    public NavigationButton getButton(int slot) {
        return buttons.get(slot);
    }
    
    /**
     * Checks if the specified slot contains a navigation button.
     * 
     * @param slot The slot number to check
     * @return true if the slot contains a navigation button
     */
    public boolean hasButton(int slot) {
        return buttons.containsKey(slot);
    }
    
    /**
     * Checks if the specified slot contains a clickable navigation button.
     * 
     * @param slot The slot number to check
     * @return true if the slot contains a clickable button
     */
    public boolean isClickable(int slot) {
        NavigationButton button = buttons.get(slot);
        // An empty slot yields false rather than an exception.
        return button != null && button.isClickable();
    }
    
    /**
     * Gets all navigation items in this navigation bar.
     * 
     * @return A map of slot number to ItemStack
     */
    public Map<Integer, ItemStack> getNavigationItems() {
        // Every call builds a new map of cloned stacks, so callers may change the result without
        // affecting this bar.
        Map<Integer, ItemStack> items = new HashMap<>();
        for (Map.Entry<Integer, NavigationButton> entry : buttons.entrySet()) {
            items.put(entry.getKey(), entry.getValue().getItemStack());
        }
        return items;
    }
    
    /**
     * Applies this navigation bar to an inventory.
     * Only modifies the navigation bar slots, doesn't touch other slots.
     * 
     * @param inventory The inventory to apply to
     */
    public void applyToInventory(ItemStack[] inventory) {
        // A smaller array is left untouched. For a larger array, only the bottom row of a 6×9
        // chest, slots 45 to 53, is written.
        if (inventory.length < 54) {
            return; // Not a standard 54-slot inventory
        }
        
        for (Map.Entry<Integer, NavigationButton> entry : buttons.entrySet()) {
            int slot = entry.getKey();
            // Guards against out-of-range keys so that content slots 0 to 44 are never
            // overwritten.
            if (slot >= 45 && slot < 54) { // Navigation bar range
                inventory[slot] = entry.getValue().getItemStack();
            }
        }
    }
    
    /**
     * Handles a click on a navigation button.
     * 
     * @param slot The slot that was clicked
     * @param player The player who clicked
     * @param vault The current vault
     * @param currentPage The current page number
     * @param permissionManager The permission manager for checking access
     * @return A NavigationClickResult indicating what action should be taken
     */
    public NavigationClickResult handleClick(int slot, Player player, Vault vault, int currentPage, PermissionManager permissionManager) {
        // player must be non-null even when debug mode is off, because the message is built before
        // the debug check.
        debugLog("handleClick called: slot=" + slot + ", currentPage=" + currentPage + ", player=" + player.getName());
        
        NavigationButton button = buttons.get(slot);
        if (button == null) {
            debugLog("handleClick: no button found at slot " + slot);
            return NavigationClickResult.NO_ACTION;
        }
        
        // Fillers, page info, vault info and a next button without permission all stop here.
        if (!button.isClickable()) {
            debugLog("handleClick: button at slot " + slot + " is not clickable");
            return NavigationClickResult.NO_ACTION;
        }
        
        debugLog("handleClick: button type is " + button.getType());
        
        NavigationClickResult result;
        switch (button.getType()) {
            case PREVIOUS_PAGE:
                debugLog("handleClick: processing PREVIOUS_PAGE, currentPage=" + currentPage);
                // This guard is what keeps a click on page 1 from switching to vault 0, because
                // the previous button stays clickable there.
                if (currentPage > 1) {
                    int prevVault = currentPage - 1;
                    debugLog("handleClick: PREVIOUS_PAGE switching to vault " + prevVault);
                    result = NavigationClickResult.switchVault(prevVault);
                } else {
                    debugLog("handleClick: PREVIOUS_PAGE no action (already on vault 1)");
                    result = NavigationClickResult.NO_ACTION; // Already on first vault
                }
                break;
                
            case NEXT_PAGE:
                debugLog("handleClick: processing NEXT_PAGE, currentPage=" + currentPage);
                // The next vault does not have to exist yet; the switch goes ahead and
                // vault.hasPage is not checked.
                int nextVault = currentPage + 1;
                
                // Check if user has permission to access the next vault
                if (permissionManager != null && !permissionManager.canAccessVault(player, nextVault)) {
                    debugLog("handleClick: NEXT_PAGE - no permission to access vault " + nextVault);
                    result = NavigationClickResult.NO_ACTION;
                    break;
                }
                
                debugLog("handleClick: NEXT_PAGE - switching to vault " + nextVault);
                result = NavigationClickResult.switchVault(nextVault);
                break;
                
            case SEARCH:
                debugLog("handleClick: processing SEARCH");
                result = NavigationClickResult.SEARCH;
                break;
                
            // PAGE_INFO and VAULT_INFO are never clickable, so they normally return earlier.
            default:
                debugLog("handleClick: no action for button type " + button.getType());
                result = NavigationClickResult.NO_ACTION;
                break;
        }
        
        return result;
    }
    
    /**
     * Handles a click on a navigation button without permission checks.
     * 
     * @param slot The slot that was clicked
     * @param player The player who clicked
     * @param vault The current vault
     * @param currentPage The current page number
     * @return A NavigationClickResult indicating what action should be taken
     */
    public NavigationClickResult handleClick(int slot, Player player, Vault vault, int currentPage) {
        // Without a manager, the next button is never refused.
        return handleClick(slot, player, vault, currentPage, null);
    }
    
    /**
     * Gets the navigation style used by this navigation bar.
     * 
     * @return The navigation style
     */
    public NavigationStyle getStyle() {
        return style;
    }
    
    /**
     * Updates the navigation bar with new vault and page information.
     * 
     * @param vault The updated vault
     * @param newPage The new page number
     * @param player The player viewing the vault
     */
    public void update(Vault vault, int newPage, Player player) {
        // Without a manager the next button is always built as clickable, whatever the player's
        // permissions.
        buildNavigation(vault, newPage, player, null);
    }
    
    /**
     * Updates the navigation bar with new vault and page information, including permission checks.
     * 
     * @param vault The updated vault
     * @param newPage The new page number
     * @param player The player viewing the vault
     * @param permissionManager The permission manager for checking access
     */
    public void update(Vault vault, int newPage, Player player, PermissionManager permissionManager) {
        buildNavigation(vault, newPage, player, permissionManager);
    }
    
    /**
     * Represents the result of a navigation click.
     */
    public static class NavigationClickResult {
        public enum Action {
            NO_ACTION,
            GO_TO_PAGE,
            SWITCH_VAULT,
            SEARCH
        }
        
        private final Action action;
        private final int targetPage;
        
        private NavigationClickResult(Action action, int targetPage) {
            this.action = action;
            this.targetPage = targetPage;
        }
        
        /**
         * These shared constants carry a target of 0; results from switchVault and go are new
         * objects, so check getAction() rather than comparing by identity.
         */
        public static final NavigationClickResult NO_ACTION = new NavigationClickResult(Action.NO_ACTION, 0);
        public static final NavigationClickResult SEARCH = new NavigationClickResult(Action.SEARCH, 0);
        
        public static NavigationClickResult go(int page) {
            return new NavigationClickResult(Action.GO_TO_PAGE, page);
        }
        
        public static NavigationClickResult switchVault(int vaultNumber) {
            return new NavigationClickResult(Action.SWITCH_VAULT, vaultNumber);
        }
        
        public Action getAction() { return action; }
        public int getTargetPage() { return targetPage; }
    }
    
    /**
     * Logs a debug message if the plugin is in debug mode.
     * 
     * @param message The debug message to log
     */
    private void debugLog(String message) {
        // The plugin is looked up on every call. If it is missing or of another class, nothing is
        // logged.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        if (plugin instanceof PlayerVaultZ pvz && pvz.isDebugMode()) {
            logger.info("[DEBUG] NavigationBar: " + message);
        }
    }
}
