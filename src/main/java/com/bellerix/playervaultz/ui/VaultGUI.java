package com.bellerix.playervaultz.ui;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.bellerix.playervaultz.core.vault.VaultSession;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.ui.navigation.NavigationBar;
import com.bellerix.playervaultz.ui.navigation.NavigationStyle;
import com.bellerix.playervaultz.ui.search.AnvilSearchGUI;
import com.bellerix.playervaultz.ui.selector.VaultSelectorGUI;
import com.bellerix.playervaultz.util.DebugUtil;
import com.bellerix.playervaultz.util.GUIConfig;
import com.bellerix.playervaultz.util.ImprovedVaultSorter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Vault GUI with multiple navigation styles support and configuration
 * integration
 */
public class VaultGUI implements InventoryHolder {

    private Vault vault;
    private final VaultSession session;
    private final NavigationStyle navigationStyle;
    private final Player viewer;
    private final PermissionManager permissionManager;
    private final GUIConfig guiConfig;
    private final Logger logger;

    private Inventory inventory;
    private NavigationBar navigationBar;
    private int currentPage;

    /**
     * Create new vault GUI with configuration support
     */
    public VaultGUI(Vault vault, VaultSession session, NavigationStyle navigationStyle,
                    Player viewer, PermissionManager permissionManager, GUIConfig guiConfig) {
        this.vault = vault;
        this.session = session;
        this.navigationStyle = navigationStyle;
        this.viewer = viewer;
        this.permissionManager = permissionManager;
        this.guiConfig = guiConfig;
        // currentPage starts as the vault number, not a page index; item content is always read
        // from and saved to page 1.
        this.currentPage = vault.getVaultNumber(); // Start on specified vault

        // Get logger from plugin instance
        this.logger = Bukkit.getPluginManager().getPlugin("PlayerVaultZ").getLogger();

        debugLog("Creating VaultGUI for player " + viewer.getName() + " on page " + currentPage);

        // Order matters: the inventory must exist before navigation items are written into it, and
        // loadPageContent clears it and redraws navigation after loading items.
        createInventory();
        setupNavigation();
        loadPageContent();
    }

    /**
     * Get the current vault associated with this GUI
     *
     * @return The vault instance
     */
    public Vault getCurrentVault() {
        return vault;
    }

    /**
     * Create 54-slot inventory with configured title
     */
    private void createInventory() {
        String title = createInventoryTitle();
        // Passing this as holder lets inventory events map the inventory back to this GUI through
        // getHolder.
        inventory = Bukkit.createInventory(this, 54, title);
    }

    /**
     * Build the inventory title from configuration or a simple fallback
     */
    private String createInventoryTitle() {
        // An owner session shows "Yours"; otherwise the online name, then the offline name, then
        // "Unknown".
        String ownerName = getOwnerDisplayName();

        if (guiConfig != null) {
            // Use configured title with placeholders
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("vault_number", String.valueOf(vault.getVaultNumber()));
            placeholders.put("owner", ownerName);
            placeholders.put("player", viewer.getName());
            return guiConfig.applyPlaceholders(guiConfig.getVaultTitle(), placeholders);
        }

        // Fallback to simple title without page info
        return String.format("Vault #%d (%s)", vault.getVaultNumber(), ownerName);
    }

    /**
     * Get display name for vault owner
     */
    private String getOwnerDisplayName() {
        if (session.isOwner()) {
            return "Yours";
        } else {
            // Try to get player name
            Player owner = Bukkit.getPlayer(vault.getOwner());
            if (owner != null) {
                return owner.getName();
            } else {
                // Try to get offline player name
                OfflinePlayer offlineOwner = Bukkit.getOfflinePlayer(vault.getOwner());
                // The offline name can be null for a player the server has never seen.
                String name = offlineOwner.getName();
                return name != null ? name : "Unknown";
            }
        }
    }

    /**
     * Setup navigation using appropriate style and configuration
     */
    private void setupNavigation() {
        if (guiConfig != null) {
            setupConfiguredNavigation();
        } else {
            // Fallback to original navigation system
            navigationBar = NavigationBar.create(navigationStyle, vault, currentPage, viewer, permissionManager);
        }
    }

    /**
     * Setup navigation using configuration system
     */
    private void setupConfiguredNavigation() {
        // Create navigation using configured GUI
        navigationBar = NavigationBar.create(NavigationStyle.CUSTOM, vault, currentPage, viewer, permissionManager);

        // Apply configured navigation items
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("vault_number", String.valueOf(vault.getVaultNumber()));
        placeholders.put("current", String.valueOf(vault.getVaultNumber()));
        // The previous value is clamped to 1, so vault 1 shows 1; next has no upper bound, so
        // vault 5 shows 6.
        placeholders.put("prev", String.valueOf(Math.max(1, vault.getVaultNumber() - 1)));
        placeholders.put("next", String.valueOf(vault.getVaultNumber() + 1));
        placeholders.put("owner", getOwnerDisplayName());
        placeholders.put("item_count", String.valueOf(countItems()));
        placeholders.put("permission", "playervaultz.vaults." + vault.getVaultNumber());
        
        // Add sort information placeholders
        ImprovedVaultSorter.SortMethod currentSortMethod = getPlayerSortPreference(viewer);
        placeholders.put("sort_mode", currentSortMethod.getDisplayName());
        placeholders.put("sort_description", currentSortMethod.getDescription(guiConfig));

        // Set navigation items based on configuration
        GUIConfig.NavigationItem prevItem = guiConfig.getNavigationItem("previous-vault");
        if (prevItem != null) {
            // Short-circuit keeps vault 0 from being passed to the permission check.
            boolean canAccessPrevious = vault.getVaultNumber() > 1
                    && permissionManager.canAccessVault(viewer, vault.getVaultNumber() - 1);
            ItemStack item;

            if (canAccessPrevious) {
                item = prevItem.getItem();
            } else if (prevItem.isShowOnlyIfAccessible()) {
                item = null;
            } else {
                item = prevItem.getDisabledItem();
            }

            inventory.setItem(prevItem.getSlot(), guiConfig.applyPlaceholders(item, placeholders));
        }

        GUIConfig.NavigationItem nextItem = guiConfig.getNavigationItem("next-vault");
        if (nextItem != null) {
            boolean canAccessNext = permissionManager.canAccessVault(viewer, vault.getVaultNumber() + 1);
            ItemStack item;

            if (canAccessNext) {
                item = nextItem.getItem();
            } else if (nextItem.isShowOnlyIfAccessible()) {
                item = null;
            } else {
                item = nextItem.getDisabledItem();
            }

            inventory.setItem(nextItem.getSlot(), guiConfig.applyPlaceholders(item, placeholders));
        }

        GUIConfig.NavigationItem infoItem = guiConfig.getNavigationItem("vault-info");
        if (infoItem != null) {
            inventory.setItem(infoItem.getSlot(), guiConfig.applyPlaceholders(infoItem.getItem(), placeholders));
        }

        GUIConfig.NavigationItem searchItem = guiConfig.getNavigationItem("search");
        if (searchItem != null) {
            if (searchItem.isShowOnlyForOwner() && !session.isOwner()) {
                // The disabled item is placed without placeholders being applied.
                inventory.setItem(searchItem.getSlot(), searchItem.getDisabledItem());
            } else {
                inventory.setItem(searchItem.getSlot(), guiConfig.applyPlaceholders(searchItem.getItem(), placeholders));
            }
        }

        // Set sort button
        GUIConfig.NavigationItem sortItem = guiConfig.getNavigationItem("sort");
        if (sortItem != null) {
            // A null permission means any viewer gets the active sort button.
            if (sortItem.getPermission() != null && !viewer.hasPermission(sortItem.getPermission())) {
                inventory.setItem(sortItem.getSlot(), sortItem.getDisabledItem());
            } else {
                inventory.setItem(sortItem.getSlot(), guiConfig.applyPlaceholders(sortItem.getItem(), placeholders));
            }
        }

        GUIConfig.NavigationItem closeItem = guiConfig.getNavigationItem("close");
        if (closeItem != null) {
            inventory.setItem(closeItem.getSlot(), guiConfig.applyPlaceholders(closeItem.getItem(), placeholders));
        }

        GUIConfig.NavigationItem selectorItem = guiConfig.getNavigationItem("vault-selector");
        if (selectorItem != null) {
            if (selectorItem.isShowOnlyForOwner() && !session.isOwner()) {
                // For non-owners, show disabled version
                inventory.setItem(selectorItem.getSlot(), selectorItem.getDisabledItem());
            } else {
                // For owners, show the selector button
                inventory.setItem(selectorItem.getSlot(), guiConfig.applyPlaceholders(selectorItem.getItem(), placeholders));
            }
        }

        // Set filler items
        List<Integer> fillerSlots = guiConfig.getFillerSlots();
        ItemStack fillerItem = guiConfig.getFillerItem();

        for (Integer slot : fillerSlots) {
            // Only slots 45-53 are filled, so a configured filler slot can never cover vault
            // content in 0-44.
            if (slot >= 45 && slot <= 53) { // Only set navigation row fillers
                inventory.setItem(slot, fillerItem);
            }
        }
    }

    /**
     * Count items in vault for display
     */
    private int countItems() {
        int count = 0;
        // Counts occupied stacks, not item amounts: three stacks of 64 give 3.
        VaultPage page = vault.getPage(1);
        if (page != null) {
            for (ItemStack item : page.getItems()) {
                if (item != null && item.getType() != Material.AIR) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Load current page content into first 45 slots
     */
    private void loadPageContent() {
        debugLog("loadPageContent: vault=" + vault.getIdentifier() + ", vaultNumber=" + currentPage);

        // Clear content slots first
        inventory.clear();

        VaultPage page = vault.getPage(1);
        if (page != null) {
            ItemStack[] pageItems = page.getItems();
            int itemCount = 0;
            // Load page items into slots 0-44
            for (int i = 0; i < Math.min(pageItems.length, 45); i++) {
                if (pageItems[i] != null && pageItems[i].getType() != Material.AIR) {
                    itemCount++;
                }
                // Null and air entries are still set, so those slots end up empty.
                inventory.setItem(i, pageItems[i]);
            }
            debugLog("loadPageContent: loaded " + itemCount + " items from vault " + currentPage);
            
            // Debug first slot
            PlayerVaultZ plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
            if (plugin != null && plugin.isDebugMode() && pageItems.length > 0) {
                DebugUtil.logItem(logger, plugin, "[GUI] First slot after load (vault=" + vault.getIdentifier() + ")", pageItems[0]);
            }
        } else {
            debugLog("loadPageContent: page 1 is null for vault " + currentPage + ", showing empty vault");
        }

        // Redraws the navigation row after the clear above; skipping it leaves slots 45-53 empty.
        setupNavigation();
    }

    /**
     * Open GUI for player with configured sound
     */
    public void open() {
        viewer.openInventory(inventory);
        session.updateActivity();

        // Play configured open sound
        if (guiConfig != null) {
            guiConfig.playSound(viewer, "vault-open");
        }
    }

    /**
     * Switch to a different vault, loading it asynchronously and showing it in place
     */
    public void switchToVault(int vaultNumber) {
        debugLog("switchToVault called: current vault=" + vault.getVaultNumber() + ", new vault=" + vaultNumber + ", player=" + viewer.getName());

        // All checks run before saveCurrentPageContent, so a rejected switch writes nothing.
        if (vaultNumber < 1) {
            debugLog("switchToVault rejected: vaultNumber < 1");
            return;
        }

        if (vaultNumber == vault.getVaultNumber()) {
            debugLog("switchToVault rejected: vaultNumber == current vault");
            return;
        }

        if (!permissionManager.canAccessVault(viewer, vaultNumber)) {
            debugLog("switchToVault rejected: no permission for vault " + vaultNumber);
            viewer.sendMessage(Component.text("No permission to access vault #" + vaultNumber).color(NamedTextColor.RED));
            return;
        }

        // Save current vault content before switching
        saveCurrentPageContent();

        // Load the new vault, then swap it in on the main thread
        PlayerVaultZ plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        VaultManager vaultManager = plugin.getVaultManager();

        // The load may finish off the main thread, so both outcomes are handed back to the
        // scheduler, because Bukkit inventory and messaging calls belong on the main thread.
        vaultManager.getOrCreateVault(vault.getOwner(), vaultNumber).thenAccept(newVault -> {
            if (newVault != null) {
                Bukkit.getScheduler().runTask(plugin, () -> switchToVaultInPlace(newVault));
            } else {
                Bukkit.getScheduler().runTask(plugin, () ->
                    viewer.sendMessage(Component.text("Failed to load vault " + vaultNumber).color(NamedTextColor.RED))
                );
            }
        });
    }

    /**
     * Switch to a different vault in-place without closing inventory
     */
    private void switchToVaultInPlace(Vault newVault) {
        // The vault reference is swapped before the title is built, because createInventoryTitle
        // reads the vault number and owner from this.vault.
        debugLog("switchToVaultInPlace: switching from vault " + vault.getIdentifier() + " to " + newVault.getIdentifier());
        
        // The old vault keeps what the viewer changed while the new one was loading
        saveCurrentPageContent();
        
        // Update vault reference and page number
        this.currentPage = newVault.getVaultNumber();
        
        // Replace vault reference
        this.vault = newVault;
        
        // Create new inventory with updated title
        String newTitle = createInventoryTitle();
        // A fresh inventory starts empty, so no clear is needed; from here on isCurrentInventory
        // no longer matches the inventory the viewer had open before.
        this.inventory = Bukkit.createInventory(this, 54, newTitle);
        
        // Load new vault content directly into the new inventory
        VaultPage page = newVault.getPage(1);
        if (page != null) {
            ItemStack[] pageItems = page.getItems();
            int itemCount = 0;
            for (int i = 0; i < Math.min(pageItems.length, 45); i++) {
                if (pageItems[i] != null && pageItems[i].getType() != Material.AIR) {
                    itemCount++;
                }
                inventory.setItem(i, pageItems[i]);
            }
            debugLog("switchToVaultInPlace: loaded " + itemCount + " items from vault " + newVault.getVaultNumber());
        }
        
        // Setup navigation for new vault
        setupNavigation();
        
        // Open the updated inventory (this will update the title)
        viewer.openInventory(inventory);
        
        // Update session without closing
        session.setCurrentPage(newVault.getVaultNumber());
        session.updateActivity();
        
        debugLog("switchToVaultInPlace completed successfully with title update");
    }

    /**
     * Open a vault through the vault manager instead of switching in place
     */
    private void fallbackToNormalSwitch(int vaultNumber) {
        debugLog("Using fallback vault switching for vault " + vaultNumber);

        // Open the new vault
        PlayerVaultZ plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        VaultManager vaultManager = plugin.getVaultManager();
        vaultManager.openVault(viewer, vaultNumber);
    }

    /**
     * Switch to a different page in current vault
     */
    public void switchToPage(int newPage) {
        debugLog("switchToPage called: current=" + currentPage + ", new=" + newPage + ", player=" + viewer.getName());

        if (newPage < 1) {
            debugLog("switchToPage rejected: newPage < 1");
            return;
        }
        if (newPage == currentPage) {
            debugLog("switchToPage rejected: newPage == currentPage");
            return;
        }

        debugLog("switchToPage proceeding: saving current page content");

        // Save current page content before switching
        saveCurrentPageContent();

        // Switch to new page
        currentPage = newPage;
        // The session is updated before the reload so anything reading it during the reload sees
        // the new page.
        session.setCurrentPage(newPage);
        debugLog("switchToPage: updated currentPage to " + newPage + ", session page to " + session.getCurrentPage());

        // Ensure the new page exists
        vault.getOrCreatePage(newPage);

        // Recreate the inventory with a fresh title
        updateInventoryTitle();

        // Update navigation bar to reflect new page
        setupNavigation();

        // Load the new page content into the existing inventory
        loadPageContent();

        // Force inventory update for the viewer
        debugLog("switchToPage: refreshing inventory view");
        viewer.updateInventory();

        debugLog("switchToPage completed successfully to page " + newPage);
    }

    /**
     * Update inventory title
     * Note: Inventory title is immutable after creation, so we need to recreate the inventory
     */
    private void updateInventoryTitle() {
        // The title is fixed once created, so a new 54-slot inventory is built, the old contents
        // are copied across and the viewer is moved onto it.
        String newTitle = createInventoryTitle();

        // Save current contents
        ItemStack[] contents = inventory.getContents();

        // Recreate inventory with new title
        inventory = Bukkit.createInventory(this, 54, newTitle);

        // Restore contents
        inventory.setContents(contents);

        // Reopen for the viewer so the new title is shown
        viewer.openInventory(inventory);
    }

    /**
     * Save current page content to vault
     */
    public void saveCurrentPageContent() {
        // Only slots 0-44 are saved, so navigation and filler items in 45-53 never reach the page;
        // the inventory always has 54 slots, so copying 45 stays in range.
        VaultPage page = vault.getOrCreatePage(1);

        // Get items from slots 0-44 (content area)
        ItemStack[] guiContents = inventory.getContents();
        ItemStack[] pageContents = new ItemStack[45];

        // Copy items from slots 0-44
        System.arraycopy(guiContents, 0, pageContents, 0, 45);

        // Check if vault actually changed
        ItemStack[] oldContents = page.getItems();
        boolean hasChanges = false;

        for (int i = 0; i < 45; i++) {
            // A stored array shorter than 45 counts as empty beyond its length.
            ItemStack oldItem = i < oldContents.length ? oldContents[i] : null;
            ItemStack newItem = pageContents[i];

            // Null against null counts as unchanged; any other difference sets the dirty flag.
            if (oldItem == null && newItem != null) {
                hasChanges = true;
                break;
            } else if (oldItem != null && !oldItem.equals(newItem)) {
                hasChanges = true;
                break;
            }
        }

        // The page is rewritten whether or not anything changed; only the dirty and modified marks
        // depend on hasChanges.
        page.updateFromInventory(pageContents);

        if (hasChanges) {
            vault.markDirty();
            vault.getMetadata().markAsModified();
        }
    }

    /**
     * Handle navigation slot click using configuration or fallback system
     *
     * @param slot The slot that was clicked
     * @param clicker The player who clicked
     * @param clickType The type of click (left, right, etc.)
     * @return true if click was handled
     */
    public boolean handleNavigationClick(int slot, Player clicker, ClickType clickType) {
        debugLog("handleNavigationClick called: slot=" + slot + ", clicker=" + clicker.getName() + ", viewer=" + viewer.getName());

        // Returns true so a click from anyone other than the viewer is treated as handled, without
        // acting on it.
        if (!clicker.equals(viewer)) {
            debugLog("handleNavigationClick: wrong player clicked (not viewer)");
            return true; // Wrong player clicked
        }

        // Use configured navigation if available
        if (guiConfig != null) {
            return handleConfiguredNavigationClick(slot, clicker, clickType);
        }

        // Fallback to old navigation system
        if (!navigationBar.hasButton(slot)) {
            debugLog("handleNavigationClick: no button at slot " + slot);
            return false; // No button at this slot
        }

        debugLog("handleNavigationClick: calling navigationBar.handleClick");
        NavigationBar.NavigationClickResult result = navigationBar.handleClick(
            slot, clicker, vault, currentPage, permissionManager);

        debugLog("handleNavigationClick: result action=" + result.getAction() + ", targetPage=" + result.getTargetPage());

        // Handle the click result
        switch (result.getAction()) {
            case GO_TO_PAGE:
                debugLog("handleNavigationClick: executing GO_TO_PAGE to page " + result.getTargetPage());
                switchToPage(result.getTargetPage());
                return true;

            case SWITCH_VAULT:
                debugLog("handleNavigationClick: executing SWITCH_VAULT to vault " + result.getTargetPage());
                // For SWITCH_VAULT the target page field carries the vault number.
                switchToVault(result.getTargetPage());
                return true;

            case SEARCH:
                debugLog("handleNavigationClick: executing SEARCH");
                openSearchGUI();
                return true;

            case NO_ACTION:
                debugLog("handleNavigationClick: executing NO_ACTION");
                return true; // Slot was handled, but no action taken

            default:
                debugLog("handleNavigationClick: no action matched, returning false");
                return false;
        }
    }

    /**
     * Handle navigation clicks using configured navigation items
     */
    private boolean handleConfiguredNavigationClick(int slot, Player clicker, ClickType clickType) {
        debugLog("Handling configured navigation click at slot " + slot);

        // Find which navigation item was clicked
        for (Map.Entry<String, GUIConfig.NavigationItem> entry : guiConfig.getNavigationItems().entrySet()) {
            GUIConfig.NavigationItem navItem = entry.getValue();

            // The first configured item with a matching slot wins; the click sound plays even when
            // that item is disabled.
            if (navItem.getSlot() == slot) {
                String itemKey = entry.getKey();
                debugLog("Found navigation item: " + itemKey + " at slot " + slot);

                // Play navigation click sound
                guiConfig.playSound(clicker, "navigation-click");

                // Check if item is enabled
                if (!navItem.isEnabled()) {
                    debugLog("Navigation item " + itemKey + " is disabled, ignoring click");
                    return true;
                }

                // Handle specific navigation actions
                switch (itemKey) {
                    case "previous-vault":
                        int prevVault = vault.getVaultNumber() - 1;
                        // Rechecked at click time because the drawn button may be stale; a click
                        // without access does nothing and sends no message, while switchToVault
                        // would send one.
                        if (prevVault >= 1 && permissionManager.canAccessVault(viewer, prevVault)) {
                            switchToVault(prevVault);
                        }
                        return true;

                    case "next-vault":
                        int nextVault = vault.getVaultNumber() + 1;
                        if (permissionManager.canAccessVault(viewer, nextVault)) {
                            switchToVault(nextVault);
                        }
                        return true;

                    case "search":
                        if (!navItem.isShowOnlyForOwner() || session.isOwner()) {
                            openSearchGUI();
                        }
                        return true;

                    case "sort":
                        if (navItem.getPermission() == null || viewer.hasPermission(navItem.getPermission())) {
                            handleSortClick(clicker, clickType);
                        }
                        return true;

                    case "close":
                        closeVault();
                        return true;

                    case "vault-selector":
                        if (!navItem.isShowOnlyForOwner() || session.isOwner()) {
                            openVaultSelector();
                        }
                        return true;

                    case "vault-info":
                        // Just display info - no action needed
                        return true;

                    default:
                        debugLog("Unknown navigation item: " + itemKey);
                        return true;
                }
            }
        }

        // Check if it's a filler slot (no action needed)
        if (guiConfig.getFillerSlots().contains(slot)) {
            return true;
        }

        debugLog("No navigation item found for slot " + slot);
        return false;
    }

    /**
     * Check if slot is a navigation slot
     */
    public boolean isNavigationSlot(int slot) {
        // Slots 45-53 form the bottom row; 0-44 hold vault items.
        return slot >= 45 && slot < 54;
    }

    /**
     * Check if navigation slot is clickable
     */
    public boolean isNavigationClickable(int slot) {
        if (guiConfig != null) {
            // Check configured navigation items
            for (GUIConfig.NavigationItem navItem : guiConfig.getNavigationItems().values()) {
                if (navItem.getSlot() == slot) {
                    return true;
                }
            }
            // Check filler slots
            return guiConfig.getFillerSlots().contains(slot);
        }

        // Fallback to navigation bar
        return navigationBar != null && navigationBar.isClickable(slot);
    }

    /**
     * Close vault and save changes with configured sound
     */
    public void closeVault() {
        // Contents are saved before the inventory closes, while the slots still hold what the
        // viewer left.
        saveCurrentPageContent();
        viewer.closeInventory();

        // Play close sound
        if (guiConfig != null) {
            guiConfig.playSound(viewer, "vault-close");
        }

        session.updateActivity();
    }

    /**
     * Refresh the GUI content (reload from vault data)
     */
    public void refresh() {
        setupNavigation();
        loadPageContent();
        viewer.updateInventory();
    }

    /**
     * Refresh navigation items to update permissions and states
     */
    public void refreshNavigation() {
        setupNavigation();
        viewer.updateInventory();
    }

    /**
     * Open anvil search GUI
     */
    public void openSearchGUI() {
        debugLog("Opening anvil search GUI for vault " + vault.getIdentifier());
        
        // Save current page content before opening search
        saveCurrentPageContent();
        
        // Open the anvil search GUI
        new AnvilSearchGUI(vault, viewer);
        
        debugLog("Anvil search GUI opened successfully");
    }

    /**
     * Open vault selector GUI
     */
    public void openVaultSelector() {
        debugLog("Opening vault selector for player " + viewer.getName());
        
        // Save current page content before opening selector
        saveCurrentPageContent();

        // Open the vault selector GUI for the vault owner
        PlayerVaultZ plugin = (PlayerVaultZ) Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        new VaultSelectorGUI(plugin, viewer, vault.getOwner());
        
        debugLog("Vault selector GUI opened successfully");
    }

    /**
     * Handle inventory close event
     */
    public void onInventoryClose() {
        saveCurrentPageContent();
        session.updateActivity();
    }

    /**
     * Get current GUI info for debugging/commands
     */
    public VaultGUIInfo getInfo() {
        // currentPage here holds the vault number that is shown.
        return new VaultGUIInfo(
                vault.getIdentifier(),
                currentPage,
                vault.getMaxPageNumber(),
                session.isOwner(),
                navigationStyle.toString(),
                vault.getTotalItems()
        );
    }

    // Inventory Holder implementation
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Check if this GUI owns the given inventory
     */
    public boolean isCurrentInventory(Inventory inv) {
        // Identity comparison: after an in-place switch or a title update, the previous inventory
        // object no longer matches.
        return inv != null && inv == this.inventory;
    }

    /**
     * Get vault (for internal use)
     */
    public Vault getVault() {
        return vault;
    }

    /**
     * Get session (for internal use)
     */
    public VaultSession getSession() {
        return session;
    }

    /**
     * Get navigation style (for internal use)
     */
    public NavigationStyle getNavigationStyle() {
        return navigationStyle;
    }

    /**
     * Get viewer (for internal use)
     */
    public Player getViewer() {
        return viewer;
    }

    /**
     * Get current page (for internal use)
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Get navigation bar (for internal use)
     */
    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    // Class to hold GUI information
    public record VaultGUIInfo(
            String vaultIdentifier,
            int currentPage,
            int totalPages,
            boolean isOwner,
            String navigationStyle,
            int totalItems
    ) {

        @Override
        public String toString() {
            return String.format("VaultGUI{vault=%s, page=%d/%d, owner=%s, style=%s, items=%d}",
                    vaultIdentifier, currentPage, totalPages, isOwner, navigationStyle, totalItems);
        }
    }

    /**
     * Conditional debug logging helper
     */
    private void debugLog(String message) {
        // The plugin is looked up on every call, so toggling debug mode takes effect at once.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        if (plugin instanceof PlayerVaultZ pvz && pvz.isDebugMode()) {
            logger.info("[DEBUG] VaultGUI: " + message);
        }
    }

    /**
     * Handle sort button click with right-click for sort mode switching
     */
    private void handleSortClick(Player clicker, ClickType clickType) {
        debugLog("handleSortClick called: player=" + clicker.getName() + ", clickType=" + clickType);
        debugLog("Session owner check: isOwner=" + session.isOwner() + ", hasPermission=" + clicker.hasPermission("playervaultz.sort.others"));
        
        // Check permission - sorting is always allowed for owner, but admins can sort others' vaults
        if (!session.isOwner() && !clicker.hasPermission("playervaultz.sort.others")) {
            clicker.sendMessage("§cYou can only sort your own vaults!");
            return;
        }
        
        // Only a plain right-click cycles the mode; every other click type, shift-right included,
        // sorts.
        if (clickType == ClickType.RIGHT) {
            // Right-click: Cycle through sort modes
            ImprovedVaultSorter.SortMethod currentMethod = getPlayerSortPreference(clicker);
            ImprovedVaultSorter.SortMethod nextMethod = currentMethod.next();
            setPlayerSortPreference(clicker, nextMethod);
            
            // Feedback and refresh
            clicker.sendMessage("§dSort mode changed to: §e" + nextMethod.getDisplayName());
            clicker.sendMessage("§7" + nextMethod.getDescription(guiConfig));
            
            // Refresh navigation to show updated button
            setupNavigation();
            // refresh reloads the page from the vault and redraws navigation, so the sort_mode and
            // sort_description placeholders show the new mode; the open screen is saved first so
            // the reload keeps what the viewer placed or took since the last save.
            saveCurrentPageContent();
            refresh();
        } else {
            // Left-click: Sort the vault
            ImprovedVaultSorter.SortMethod sortMethod = getPlayerSortPreference(clicker);
            debugLog("Left-click sort: sortMethod=" + sortMethod.getDisplayName());
            sortVault(sortMethod);
            
            clicker.sendMessage("§aVault sorted using: §e" + sortMethod.getDisplayName());
            if (guiConfig != null) {
                guiConfig.playSound(clicker, "vault-switch");
            }
        }
    }
    
    /**
     * Sort all items in the vault using the specified method
     */
    private void sortVault(ImprovedVaultSorter.SortMethod sortMethod) {
        debugLog("sortVault called with sortMethod: " + sortMethod.getDisplayName());
        
        // Save the current inventory state before sorting
        saveCurrentPageContent();

        // Get the vault's page 1 (where all items are stored)
        VaultPage page = vault.getPage(1);
        if (page == null) {
            debugLog("sortVault: page 1 is null");
            return;
        }

        ItemStack[] items = page.getItems();
        if (items == null || items.length == 0) {
            debugLog("sortVault: no items to sort");
            return;
        }
        
        debugLog("sortVault: found " + items.length + " item slots");
        
        // Count total items before sorting
        int totalItemsBefore = 0;
        for (ItemStack item : items) {
            if (item != null && item.getType() != Material.AIR) {
                totalItemsBefore += item.getAmount();
            }
        }
        debugLog("sortVault: Total items before sort: " + totalItemsBefore);

        // Create a copy of the vault items - but only 45 slots (indices 0-44) should be used
        ItemStack[] usableItems = new ItemStack[45];
        // Copies at most 45 slots; a shorter stored array leaves the remaining entries null.
        System.arraycopy(items, 0, usableItems, 0, Math.min(items.length, 45));

        // Check if debug mode is enabled
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        boolean debugMode = plugin instanceof PlayerVaultZ pvz && pvz.isDebugMode();

        // Sort the items using the improved sorter with debug mode
        ItemStack[] sortedItems = ImprovedVaultSorter.sortItems(usableItems, sortMethod, debugMode);
        
        // Count total items after sorting
        int totalItemsAfter = 0;
        for (ItemStack item : sortedItems) {
            if (item != null && item.getType() != Material.AIR) {
                totalItemsAfter += item.getAmount();
            }
        }
        debugLog("sortVault: Total items after sort: " + totalItemsAfter);

        // Show what changed (first few items)
        debugLog("sortVault: BEFORE sort - first few items:");
        for (int i = 0; i < Math.min(5, usableItems.length); i++) {
            ItemStack item = usableItems[i];
            if (item != null && item.getType() != Material.AIR) {
                debugLog("  [" + i + "] " + item.getType() + " x" + item.getAmount());
            } else {
                debugLog("  [" + i + "] empty/air");
            }
        }

        debugLog("sortVault: AFTER sort - first few items:");
        for (int i = 0; i < Math.min(5, sortedItems.length); i++) {
            ItemStack item = sortedItems[i];
            if (item != null && item.getType() != Material.AIR) {
                debugLog("  [" + i + "] " + item.getType() + " x" + item.getAmount());
            } else {
                debugLog("  [" + i + "] empty/air");
            }
        }

        // Replace page content with sorted items (only slots 0-44)
        for (int i = 0; i < 45; i++) {
            // Indexes 0-44 directly, so the sorter must return at least 45 entries.
            page.setItem(i, sortedItems[i]);
        }

        // Update current inventory display with sorted items (slots 0-44)
        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, sortedItems[i]);
        }

        // Mark vault as modified
        vault.getMetadata().markAsModified();
        
        // Save the changes immediately
        saveCurrentPageContent();

        // Refresh navigation to update item count if displayed
        setupNavigation();
        
        // Refresh the inventory view
        viewer.updateInventory();
        
        // Log the sort operation
        debugLog("Sorted vault " + vault.getVaultNumber() + " using " + sortMethod.getDisplayName());
    }
    
    /**
     * Get sort mode preference for a player
     */
    private ImprovedVaultSorter.SortMethod getPlayerSortPreference(Player player) {
        // Falls back to CATEGORY_NAME for a player with no stored choice.
        return playerSortPreferences.getOrDefault(player.getUniqueId(), ImprovedVaultSorter.SortMethod.CATEGORY_NAME);
    }
    
    /**
     * Set sort mode preference for a player
     */
    private void setPlayerSortPreference(Player player, ImprovedVaultSorter.SortMethod sortMethod) {
        playerSortPreferences.put(player.getUniqueId(), sortMethod);
    }
    
    // Static map to store player sort preferences
    private static final Map<UUID, ImprovedVaultSorter.SortMethod> playerSortPreferences = 
        new ConcurrentHashMap<>();
}
