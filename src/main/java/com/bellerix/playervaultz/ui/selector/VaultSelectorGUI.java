/*
 * Builds and runs a paged chest menu that lists one player's vaults to a viewer, who may be that
 * player or someone else. The constructor reads the row count and default modes from GUIConfig.
 * loadVaultEntries then gathers and sorts entries off the main thread, and the scheduler builds
 * the inventory, fills the vault grid with populateVaults and the bottom row with setupNavigation,
 * and opens it. The cached entry list, currentPage, totalPages and the mode flags are state shared
 * by drawing and by handleClick. handleClick maps a raw slot to a vault entry or a navigation
 * action, and each action changes that state and redraws through refresh or reloadVaults.
 */
package com.bellerix.playervaultz.ui.selector;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.permissions.VaultPermissions;
import com.bellerix.playervaultz.util.GUIConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Advanced multi-page Vault Selector interface using GUIConfig
 */
public class VaultSelectorGUI implements InventoryHolder {
    /**
     * Clamped to 3..6 rows; the last row always holds navigation, so vault items fill every row
     * above it.
     */
    private final int guiRows;
    private final int guiSize;
    /**
     * Equal to navRowStart, so vault and navigation slots meet with no gap: with 3 rows both are
     * 18, vaults use slots 0-17 and navigation uses 18-26.
     */
    private final int vaultsPerPage;
    private final int navRowStart; // Always last row
    
    private final PlayerVaultZ plugin;
    private final Player viewer;
    /**
     * Compared with the viewer's UUID to choose between owner rules and other-player rules, both
     * for access and for the title.
     */
    private final UUID targetPlayer;
    private final VaultManager vaultManager;
    private final PermissionManager permissionManager;
    private final GUIConfig guiConfig;
    
    /**
     * Reassigned by createGUI and refresh rather than only mutated, so getInventory and open read
     * whichever instance is current.
     */
    private Inventory inventory;
    /**
     * 1-based; populateVaults and handleVaultClick both turn it into a list offset as (currentPage
     * - 1) * vaultsPerPage.
     */
    private int currentPage = 1;
    /**
     * Computed as ceil(entries / vaultsPerPage), so it is 0 when nothing is listed; formatTitle
     * shows at least 1.
     */
    private int totalPages = 1;
    private DisplayMode displayMode = DisplayMode.VAULT_NUMBER;
    private SortMode sortMode = SortMode.NUMBER_ASC;
    /**
     * When false, loadVaultEntries leaves out numbers the viewer cannot open, so a change needs a
     * full reload, not just a redraw.
     */
    private boolean showLockedVaults = true;
    /**
     * Enables the shift-click item picker path, which only applies to entries that have a Vault
     * object.
     */
    private boolean quickPickMode = false;
    
    // Cached vault data
    private List<VaultEntry> cachedVaultList = new ArrayList<>();
    
    /**
     * Chooses how setItemAmount sizes each vault stack; the name and description feed the
     * display_mode placeholders.
     */
    public enum DisplayMode {
        VAULT_NUMBER("Vault Number", "Shows vault number as item amount"),
        ITEMS_COUNT("Items Count", "Shows number of items in vault"),
        STATIC("Static", "Always shows 1 item"),
        PERCENTAGE("Fill Percentage", "Shows vault fill percentage");
        
        private final String displayName;
        private final String description;
        
        DisplayMode(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Orderings applied by sortEntries; the name and description feed the sort_mode and
     * sort_description placeholders.
     */
    public enum SortMode {
        NUMBER_ASC("Number (Ascending)", "Sort by vault number, lowest first"),
        NUMBER_DESC("Number (Descending)", "Sort by vault number, highest first"),
        ITEMS_ASC("Items (Least First)", "Sort by item count, emptiest first"),
        ITEMS_DESC("Items (Most First)", "Sort by item count, fullest first"),
        LAST_ACCESSED("Recently Used", "Sort by last access time"),
        CUSTOM_ICON("By Icon Type", "Group vaults by custom icon");
        
        private final String displayName;
        private final String description;
        
        SortMode(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        
        /**
         * Wraps by ordinal, so CUSTOM_ICON is followed by NUMBER_ASC.
         */
        public SortMode next() {
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }
    
    /**
     * Loading starts at once: createGUI begins the async load and the menu opens for the viewer by
     * itself when it finishes.
     */
    public VaultSelectorGUI(PlayerVaultZ plugin, Player viewer, UUID targetPlayer) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.targetPlayer = targetPlayer;
        this.vaultManager = plugin.getVaultManager();
        this.permissionManager = plugin.getPermissionManager();
        this.guiConfig = plugin.getGUIConfig();
        
        // Calculate GUI dimensions
        this.guiRows = Math.max(3, Math.min(6, guiConfig.getInt("vault-selector.rows", 3)));
        // Example: a configured value of 8 clamps to 6 rows, giving 54 slots, 45 vault slots per
        // page and navigation at slots 45-53.
        this.guiSize = guiRows * 9;
        this.vaultsPerPage = (guiRows - 1) * 9;
        this.navRowStart = (guiRows - 1) * 9;
        
        // Preferences must be read before createGUI, because the load filters by showLockedVaults
        // and sorts by sortMode.
        loadPreferences();
        createGUI();
    }
    
    /**
     * Reads defaults from the vault-selector section; an unknown mode name falls back to
     * VAULT_NUMBER or NUMBER_ASC instead of failing.
     */
    private void loadPreferences() {
        // Load from config using GUIConfig
        String displayModeStr = guiConfig.getString("vault-selector.display-mode", "VAULT_NUMBER");
        try {
            this.displayMode = DisplayMode.valueOf(displayModeStr);
        } catch (IllegalArgumentException e) {
            this.displayMode = DisplayMode.VAULT_NUMBER;
        }
        
        this.showLockedVaults = guiConfig.getBoolean("vault-selector.show-locked", true);
        this.quickPickMode = guiConfig.getBoolean("vault-selector.quick-pick-default", false);
        
        String sortModeStr = guiConfig.getString("vault-selector.default-sort", "NUMBER_ASC");
        try {
            this.sortMode = SortMode.valueOf(sortModeStr);
        } catch (IllegalArgumentException e) {
            this.sortMode = SortMode.NUMBER_ASC;
        }
    }
    
    private void createGUI() {
        String title = formatTitle();
        // Created right away so getInventory is not null while entries load; its title reads page
        // 1/1 because totalPages is not yet known.
        this.inventory = Bukkit.createInventory(this, guiSize, title);
        
        // The supplier runs off the main thread, and this callback may run on the thread that
        // completed it, so all inventory work is handed to the scheduler below.
        loadVaultEntries().thenAccept(entries -> {
            this.cachedVaultList = entries;
            // Example: 25 entries at 18 per page gives ceil(1.39) = 2 pages.
            this.totalPages = (int) Math.ceil((double) entries.size() / vaultsPerPage);
            
            // runTask moves inventory creation and opening onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Created again now that the page count for the title is known
                this.inventory = Bukkit.createInventory(this, guiSize, formatTitle());
                populateVaults();
                setupNavigation();
                viewer.openInventory(inventory);
            });
        });
    }
    
    /**
     * Uses "Your" when the viewer owns the vaults and the target's name otherwise.
     */
    private String formatTitle() {
        String ownerName = viewer.getUniqueId().equals(targetPlayer) ? "Your" : 
            getPlayerName(targetPlayer);
        // The inventory made in createGUI is titled again once totalPages is known, and refresh
        // retitles after every change.
        return String.format("§6%s Vaults §7(Page %d/%d)", 
            ownerName, currentPage, Math.max(1, totalPages));
    }
    
    /**
     * Prefers the online Player's name and falls back to the offline record for players who are
     * not connected.
     */
    private String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        return Bukkit.getOfflinePlayer(uuid).getName();
    }
    
    /**
     * For each number from 1 to the viewer's maximum, decides access and, if the entry is to be
     * listed, fetches the vault synchronously inside the async task. The list is sorted before the
     * future completes.
     */
    private CompletableFuture<List<VaultEntry>> loadVaultEntries() {
        return CompletableFuture.supplyAsync(() -> {
            List<VaultEntry> entries = new ArrayList<>();
            boolean isOwner = viewer.getUniqueId().equals(targetPlayer);
            int maxVaults = getMaxAccessibleVaults();
            
            for (int i = 1; i <= maxVaults; i++) {
                final int vaultNum = i;
                // Owners need only the per-vault check. Viewing another player's vaults also needs
                // canAccessOtherVaults, and the per-vault check is still made against the viewer,
                // not the target.
                boolean canAccess = isOwner ? 
                    permissionManager.canAccessVault(viewer, vaultNum) :
                    permissionManager.canAccessOtherVaults(viewer) && 
                    permissionManager.canAccessVault(viewer, vaultNum);
                
                // Locked numbers are kept only while showLockedVaults is on; a null Vault from
                // getVaultSync is kept as well and is drawn as an empty vault.
                if (canAccess || showLockedVaults) {
                    Vault data = vaultManager.getVaultSync(targetPlayer, vaultNum);
                    VaultEntry entry = new VaultEntry(vaultNum, data, canAccess);
                    entries.add(entry);
                }
            }
            
            // Apply sorting
            sortEntries(entries);
            return entries;
        });
    }
    
    /**
     * Sets how many numbers loadVaultEntries walks: the configured max-display (default 100) for
     * unlimited viewers, otherwise the highest number from 1 to 100 the viewer may access, or 0 if
     * there is none. Gaps below that highest number still appear as locked entries.
     */
    private int getMaxAccessibleVaults() {
        if (viewer.hasPermission(VaultPermissions.UNLIMITED_VAULTS)) {
            return guiConfig.getInt("vault-selector.max-display", 100);
        }
        
        int maxVault = 0;
        // Scans all 100 numbers instead of stopping at the first denied one, so access to 1 and 5
        // but not 2-4 yields 5.
        for (int i = 1; i <= 100; i++) {
            if (permissionManager.canAccessVault(viewer, i)) {
                maxVault = i;
            }
        }
        return maxVault;
    }
    
    /**
     * Sorts in place with List.sort, which is stable, so ties keep their previous order; on a
     * fresh load that order is ascending by number.
     */
    private void sortEntries(List<VaultEntry> entries) {
        switch (sortMode) {
            case NUMBER_ASC:
                entries.sort(Comparator.comparingInt(e -> e.vaultNumber));
                break;
            case NUMBER_DESC:
                entries.sort((a, b) -> Integer.compare(b.vaultNumber, a.vaultNumber));
                break;
            case ITEMS_ASC:
                entries.sort(Comparator.comparingInt(VaultEntry::getItemCount));
                break;
            case ITEMS_DESC:
                entries.sort((a, b) -> Integer.compare(b.getItemCount(), a.getItemCount()));
                break;
            // Newest first; entries without a Vault count as time 0 and end up last.
            case LAST_ACCESSED:
                entries.sort((a, b) -> {
                    long timeA = a.vault != null ? a.vault.getMetadata().getLastAccessed() : 0;
                    long timeB = b.vault != null ? b.vault.getMetadata().getLastAccessed() : 0;
                    return Long.compare(timeB, timeA);
                });
                break;
            // Material is an enum, so this groups by the icon's declaration order, with vaults
            // that have no custom icon treated as CHEST.
            case CUSTOM_ICON:
                entries.sort(Comparator.comparing(VaultEntry::getIcon));
                break;
        }
    }
    
    /**
     * Only the vault area is cleared, which leaves the navigation row for setupNavigation to
     * redraw.
     */
    private void populateVaults() {
        // Clear vault display area
        for (int i = 0; i < vaultsPerPage; i++) {
            inventory.setItem(i, null);
        }
        
        // Example at 18 per page on page 2: list indexes 18-35 map to slots 0-17, and a last page
        // with fewer entries leaves the remaining slots empty.
        int startIndex = (currentPage - 1) * vaultsPerPage;
        int endIndex = Math.min(startIndex + vaultsPerPage, cachedVaultList.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            VaultEntry entry = cachedVaultList.get(i);
            int slot = i - startIndex;
            
            inventory.setItem(slot, createVaultItem(entry));
        }
    }
    
    /**
     * Picks one of three looks: a vault with stored data that the viewer can open, an accessible
     * number with no Vault object, or a locked number.
     */
    private ItemStack createVaultItem(VaultEntry entry) {
        boolean isOwned = entry.vault != null;
        boolean canAccess = entry.canAccess;
        
        Material material;
        String displayName;
        List<String> lore = new ArrayList<>();
        
        if (isOwned && canAccess) {
            // Owned and accessible vault
            material = entry.getIcon();
            displayName = String.format("§a§lVault #%d", entry.vaultNumber);
            
            int itemCount = entry.getItemCount();
            // The fill figure uses 45 as capacity; 9 items shows 9/45 (20.0%).
            int maxItems = 9 * 5;
            double fillPercentage = (itemCount * 100.0 / maxItems);
            
            lore.add("§7─────────────────");
            lore.add(String.format("§7Items: §e%d§7/§6%d §7(§b%.1f%%§7)", 
                itemCount, maxItems, fillPercentage));
            
            // A last-accessed value of 0 means none is recorded, so the line is left out.
            if (entry.vault.getMetadata().getLastAccessed() > 0) {
                long timeDiff = System.currentTimeMillis() - entry.vault.getMetadata().getLastAccessed();
                String timeAgo = formatTimeAgo(timeDiff);
                lore.add(String.format("§7Last accessed: §f%s", timeAgo));
            }
            
            String customName = entry.vault.getMetadata().getCustomName();
            if (customName != null && !customName.isEmpty()) {
                lore.add(String.format("§7Name: §d%s", customName));
            }
            
            lore.add("§7─────────────────");
            lore.add("");
            lore.add("§e▶ Left-click to open");
            // The shift-click hint only appears while quick pick is on, which matches the
            // condition in handleVaultClick.
            if (quickPickMode) {
                lore.add("§b▶ Shift-click for item picker");
            }
            lore.add("§d▶ Right-click to set icon");
            
        } else if (canAccess) {
            // Empty accessible vault
            material = Material.GRAY_STAINED_GLASS_PANE;
            displayName = String.format("§7§lVault #%d §8(Empty)", entry.vaultNumber);
            
            lore.add("§7─────────────────");
            lore.add("§7This vault is empty");
            lore.add("§7Click to create and open");
            lore.add("§7─────────────────");
            lore.add("");
            lore.add("§a▶ Click to open");
            
        } else {
            // No permission
            material = Material.RED_STAINED_GLASS_PANE;
            displayName = String.format("§c§lVault #%d §4(Locked)", entry.vaultNumber);
            
            lore.add("§7─────────────────");
            lore.add("§cYou don't have permission");
            lore.add("§cto access this vault");
            lore.add("§7─────────────────");
            lore.add("");
            lore.add("§7Permission needed:");
            // Shows the node built by getVaultPermission, for example playervaultz.vaults.7 for
            // vault 7.
            lore.add(String.format("§e%s", getVaultPermission(entry.vaultNumber)));
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null for some materials such as AIR; the item is then used
        // without a name or lore.
        if (meta != null) {
            meta.setDisplayName(displayName);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, 
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            item.setItemMeta(meta);
        }
        
        // Set amount based on display mode
        setItemAmount(item, entry);
        
        return item;
    }
    
    /**
     * Stack sizes stay between 1 and 64. Example: vault 70 in VAULT_NUMBER shows 64; 9 items in
     * PERCENTAGE is 20% and shows 20; an empty vault in ITEMS_COUNT shows 1.
     */
    private void setItemAmount(ItemStack item, VaultEntry entry) {
        int amount = 1;
        
        switch (displayMode) {
            case VAULT_NUMBER:
                amount = Math.min(64, entry.vaultNumber);
                break;
            case ITEMS_COUNT:
                amount = Math.max(1, Math.min(64, entry.getItemCount()));
                break;
            case STATIC:
                amount = 1;
                break;
            case PERCENTAGE:
                double fillPercentage = (entry.getItemCount() * 100.0 / (9 * 5));
                amount = Math.max(1, Math.min(64, (int) fillPercentage));
                break;
        }
        
        item.setAmount(amount);
    }
    
    /**
     * Truncates at each unit, so 90,000 ms gives "1 minute ago" and 7,200,000 ms gives "2 hours
     * ago"; anything under a minute, negative gaps included, gives "just now".
     */
    private String formatTimeAgo(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds < 60) return "just now";
        
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + " minute" + (minutes == 1 ? "" : "s") + " ago";
        
        long hours = minutes / 60;
        if (hours < 24) return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
        
        long days = hours / 24;
        return days + " day" + (days == 1 ? "" : "s") + " ago";
    }
    
    private String getVaultPermission(int vaultNumber) {
        return "playervaultz.vaults." + vaultNumber;
    }
    
    /**
     * Relative slots match the switch in handleNavigationClick: 0 previous, 2 sort, 3 display, 4
     * statistics, 5 locked toggle, 6 quick pick, 7 close, 8 next. Slot 1 is left unset.
     */
    private void setupNavigation() {
        Map<String, String> placeholders = createPlaceholders();
        
        // Setup standard navigation items using GUIConfig
        setupNavigationButton("previous-page", 0, placeholders, currentPage > 1);
        setupNavigationButton("sort-mode", 2, placeholders, true);
        setupNavigationButton("display-mode", 3, placeholders, true);
        setupNavigationButton("statistics", 4, placeholders, true);
        setupNavigationButton("toggle-locked", 5, placeholders, showLockedVaults);
        setupNavigationButton("quick-pick", 6, placeholders, quickPickMode);
        setupNavigationButton("close", 7, placeholders, true);
        setupNavigationButton("next-page", 8, placeholders, currentPage < totalPages);
    }
    
    /**
     * Rebuilt from current state on every draw; prev_page is 0 on page 1, where the previous
     * button shows its disabled item.
     */
    private Map<String, String> createPlaceholders() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("prev_page", String.valueOf(currentPage - 1));
        placeholders.put("next_page", String.valueOf(currentPage + 1));
        placeholders.put("current_page", String.valueOf(currentPage));
        placeholders.put("total_pages", String.valueOf(totalPages));
        placeholders.put("sort_mode", sortMode.getDisplayName());
        placeholders.put("sort_description", sortMode.getDescription());
        placeholders.put("display_mode", displayMode.getDisplayName());
        placeholders.put("display_description", displayMode.getDescription());
        
        // Statistics
        int totalVaults = cachedVaultList.size();
        // Counts entries that have a Vault object, whether or not the viewer can open them; locked
        // entries still count in total_vaults.
        int ownedVaults = (int) cachedVaultList.stream().filter(e -> e.vault != null).count();
        int totalItems = cachedVaultList.stream().mapToInt(VaultEntry::getItemCount).sum();
        
        placeholders.put("total_vaults", String.valueOf(totalVaults));
        placeholders.put("owned_vaults", String.valueOf(ownedVaults));
        placeholders.put("total_items", String.valueOf(totalItems));
        
        return placeholders;
    }
    
    /**
     * Reads material, name and lore from vault-selector.navigation.<key>. A button with enabled
     * set to false always shows its disabled-item. The toggle buttons choose between normal and
     * disabled-* keys from isActiveState, while the page buttons check currentPage themselves.
     * Material.valueOf throws IllegalArgumentException for a name that is not a Material constant.
     */
    private void setupNavigationButton(String buttonKey, int relativeSlot, Map<String, String> placeholders, 
                                      boolean isActiveState) {
        String configPath = "vault-selector.navigation." + buttonKey;
        
        if (!guiConfig.getBoolean(configPath + ".enabled", true)) {
            // Use disabled item from config
            Material disabledMaterial = Material.valueOf(
                guiConfig.getString(configPath + ".disabled-item.material", "GRAY_STAINED_GLASS_PANE"));
            String disabledDisplayName = guiConfig.getString(configPath + ".disabled-item.display-name", " ");
            List<String> disabledLore = guiConfig.getStringList(configPath + ".disabled-item.lore");
            
            disabledDisplayName = applyPlaceholders(disabledDisplayName, placeholders);
            List<String> processedDisabledLore = new ArrayList<>();
            for (String line : disabledLore) {
                processedDisabledLore.add(applyPlaceholders(line, placeholders));
            }
            
            ItemStack disabledItem = createNavigationItem(disabledMaterial, disabledDisplayName, processedDisabledLore);
            inventory.setItem(navRowStart + relativeSlot, disabledItem);
            return;
        }
        
        Material material;
        String displayName;
        List<String> lore;
        
        // Handle different button types
        if (buttonKey.equals("toggle-locked") || buttonKey.equals("quick-pick")) {
            if (isActiveState) {
                material = Material.valueOf(guiConfig.getString(configPath + ".material", "STONE"));
                displayName = guiConfig.getString(configPath + ".display-name", "");
                lore = guiConfig.getStringList(configPath + ".lore");
            } else {
                // A disabled toggle falls back to the normal material when disabled-material is
                // missing.
                material = Material.valueOf(guiConfig.getString(configPath + ".disabled-material", 
                    guiConfig.getString(configPath + ".material", "STONE")));
                displayName = guiConfig.getString(configPath + ".disabled-display-name", "");
                lore = guiConfig.getStringList(configPath + ".disabled-lore");
            }
        } else {
            // Handle page buttons
            if ((buttonKey.equals("previous-page") && currentPage <= 1) ||
                (buttonKey.equals("next-page") && currentPage >= totalPages)) {
                // Use disabled state
                String disabledPath = configPath + ".disabled-item.";
                material = Material.valueOf(guiConfig.getString(disabledPath + "material", "GRAY_DYE"));
                displayName = guiConfig.getString(disabledPath + "display-name", "");
                lore = guiConfig.getStringList(disabledPath + "lore");
            } else {
                material = Material.valueOf(guiConfig.getString(configPath + ".material", "STONE"));
                displayName = guiConfig.getString(configPath + ".display-name", "");
                lore = guiConfig.getStringList(configPath + ".lore");
            }
        }
        
        // Apply placeholders
        displayName = applyPlaceholders(displayName, placeholders);
        List<String> processedLore = new ArrayList<>();
        for (String line : lore) {
            processedLore.add(applyPlaceholders(line, placeholders));
        }
        
        ItemStack item = createNavigationItem(material, displayName, processedLore);
        inventory.setItem(navRowStart + relativeSlot, item);
    }
    
    /**
     * Replaces each {key} token literally, then turns &-codes into section-sign colour codes; on
     * page 2, "{current_page}" becomes "2".
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', result);
    }
    
    private ItemStack createNavigationItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    // Click handling
    public void handleClick(int slot, ClickType clickType) {
        // Because vaultsPerPage equals navRowStart, every slot inside the menu is either a vault
        // slot or a navigation slot.
        if (slot < 0 || slot >= guiSize) return;
        
        if (slot < vaultsPerPage) {
            handleVaultClick(slot, clickType);
        } else if (slot >= navRowStart) {
            handleNavigationClick(slot - navRowStart, clickType);
        }
    }
    
    private void handleVaultClick(int slot, ClickType clickType) {
        // Example: page 2 at 18 per page maps slot 5 to list index 23; slots past the end of the
        // list on a last page do nothing.
        int index = (currentPage - 1) * vaultsPerPage + slot;
        if (index >= cachedVaultList.size()) return;
        
        VaultEntry entry = cachedVaultList.get(index);
        if (!entry.canAccess) {
            viewer.sendMessage(Component.text("You don't have permission to access vault #" + entry.vaultNumber)
                .color(NamedTextColor.RED));
            return;
        }
        
        // Left-click opens the vault. Shift-left opens the item picker only when quick pick is on
        // and a Vault exists, and otherwise acts like left-click. Right-click opens the icon
        // selector, passing this menu without closing it. Other click types do nothing.
        switch (clickType) {
            case LEFT:
                viewer.closeInventory();
                vaultManager.openVault(viewer, targetPlayer, entry.vaultNumber);
                break;
            case SHIFT_LEFT:
                if (quickPickMode && entry.vault != null) {
                    viewer.closeInventory();
                    new ItemPickerGUI(plugin, viewer, entry.vault, currentPage).open();
                } else {
                    viewer.closeInventory();
                    vaultManager.openVault(viewer, targetPlayer, entry.vaultNumber);
                }
                break;
            case RIGHT:
                if (entry.vault != null) {
                    new IconSelectorGUI(plugin, viewer, entry.vault, this).open();
                }
                break;
        }
    }
    
    /**
     * Slots 1 and 4 have no case, so the gap and the statistics button do nothing when clicked.
     */
    private void handleNavigationClick(int navSlot, ClickType clickType) {
        switch (navSlot) {
            case 0: // Previous page
                if (currentPage > 1) {
                    currentPage--;
                    refresh();
                }
                break;
            case 2: // Sort mode
                // Only a right-click advances the mode, but any click re-sorts and redraws with
                // whatever mode is current.
                if (clickType == ClickType.RIGHT) {
                    sortMode = sortMode.next();
                    viewer.sendMessage(Component.text("Sort mode changed to: " + sortMode.getDisplayName())
                        .color(NamedTextColor.YELLOW));
                }
                sortEntries(cachedVaultList);
                refresh();
                break;
            case 3: // Display mode
                DisplayMode[] modes = DisplayMode.values();
                displayMode = modes[(displayMode.ordinal() + 1) % modes.length];
                viewer.sendMessage(Component.text("Display mode changed to: " + displayMode.getDisplayName())
                    .color(NamedTextColor.YELLOW));
                refresh();
                break;
            case 5: // Toggle locked vaults
                // The filter decides which entries exist, so the list is loaded again and the page
                // reset to 1.
                showLockedVaults = !showLockedVaults;
                reloadVaults();
                break;
            case 6: // Quick pick mode
                quickPickMode = !quickPickMode;
                viewer.sendMessage(Component.text("Quick pick mode: " + (quickPickMode ? "ON" : "OFF"))
                    .color(quickPickMode ? NamedTextColor.GREEN : NamedTextColor.RED));
                refresh();
                break;
            case 7: // Close
                viewer.closeInventory();
                break;
            case 8: // Next page
                if (currentPage < totalPages) {
                    currentPage++;
                    refresh();
                }
                break;
        }
    }
    
    /**
     * Draws into the current inventory first. On the next tick it builds a fresh one with a new
     * title, copies the contents over and reopens it, because a Bukkit inventory's title is fixed
     * when it is created.
     */
    private void refresh() {
        inventory.clear();
        populateVaults();
        setupNavigation();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory newInv = Bukkit.createInventory(this, guiSize, formatTitle());
            newInv.setContents(inventory.getContents());
            this.inventory = newInv;
            viewer.openInventory(inventory);
        });
    }
    
    private void reloadVaults() {
        // The list and page change on the main thread, with the redraw, so a click never meets a
        // list other than the one shown
        loadVaultEntries().thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () -> {
            this.cachedVaultList = entries;
            this.totalPages = (int) Math.ceil((double) entries.size() / vaultsPerPage);
            this.currentPage = 1;
            refresh();
        }));
    }
    
    /**
     * Opens the current inventory; before the async load finishes, that is the empty first one.
     */
    public void open() {
        viewer.openInventory(inventory);
    }
    
    // Call this after icon changes
    public void refreshAfterIconChange() {
        loadVaultEntries().thenAccept(entries -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                this.cachedVaultList = entries;
                populateVaults();
                setupNavigation();
            });
        });
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    // Helper class for cached vault data
    private static class VaultEntry {
        final int vaultNumber;
        final Vault vault;
        final boolean canAccess;
        
        VaultEntry(int vaultNumber, Vault vault, boolean canAccess) {
            this.vaultNumber = vaultNumber;
            this.vault = vault;
            this.canAccess = canAccess;
        }
        
        /**
         * Counts non-empty slots across every page of the vault, not stack sizes, so a page
         * holding two full stacks counts 2.
         */
        int getItemCount() {
            if (vault == null) return 0;
            
            return vault.getPages().stream()
                .mapToInt(page -> {
                    int count = 0;
                    for (ItemStack item : page.getItems()) {
                        if (item != null && item.getType() != Material.AIR) {
                            count++;
                        }
                    }
                    return count;
                })
                .sum();
        }
        
        /**
         * Returns CHEST when there is no Vault or no custom icon, which also keeps the CUSTOM_ICON
         * comparator free of nulls.
         */
        Material getIcon() {
            if (vault == null) return Material.CHEST;
            Material customIcon = vault.getMetadata().getCustomIcon();
            return customIcon != null ? customIcon : Material.CHEST;
        }
    }
}
