/*
 * Lets a player choose which material stands for one vault, in a 54-slot inventory whose top five
 * rows show a page of materials and whose bottom row holds category, reset, paging and back
 * buttons. The constructor loads the starting category and builds the inventory; each click passed
 * to handleClick then either saves the chosen material to the vault and returns to the parent
 * selector, or changes category or page and rebuilds the view. The current category, zero-based
 * page and flat material list are shared by the layout code and the click handling, so both must
 * use the same page arithmetic.
 */
package com.bellerix.playervaultz.ui.selector;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for selecting custom vault icons with pagination and category filtering.
 */
public class IconSelectorGUI implements InventoryHolder {
    
    /**
     * Six rows of nine slots: slots 0 to 44 hold icons and slots 45 to 53 form the navigation row.
     */
    private static final int GUI_SIZE = 54;
    /**
     * Also the boundary handleClick uses to tell icon clicks from navigation clicks, and the page
     * size for index math: page p shows list indices p*45 through p*45+44.
     */
    private static final int ICONS_PER_PAGE = 45; // 5 rows of icons
    
    private final PlayerVaultZ plugin;
    private final Player viewer;
    private final Vault vault;
    /**
     * May be null; every path that leaves this GUI then only closes the inventory.
     */
    private final VaultSelectorGUI parentGUI;
    /**
     * Replaced by refresh whenever the view changes, so getInventory and open return the latest
     * instance.
     */
    private Inventory inventory;
    
    /**
     * Must be a key of ICON_CATEGORIES or the literal "All"; any other name loads an empty list.
     */
    private String currentCategory = "Storage";
    /**
     * Zero-based, and reset to 0 on every category change.
     */
    private int currentPage = 0;
    /**
     * Flat list that the page math indexes; loadIconsForCategory empties and refills it in place.
     */
    private List<Material> currentIcons;
    
    // Icon categories for organized browsing
    private static final Map<String, List<Material>> ICON_CATEGORIES = new LinkedHashMap<>();
    
    static {
        // Storage & Containers
        ICON_CATEGORIES.put("Storage", Arrays.asList(
            Material.CHEST, Material.ENDER_CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.SHULKER_BOX, Material.BUNDLE
        ));
        
        // Valuables & Resources
        ICON_CATEGORIES.put("Valuables", Arrays.asList(
            Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT,
            Material.NETHERITE_INGOT, Material.DIAMOND_BLOCK,
            Material.EMERALD_BLOCK, Material.GOLD_BLOCK, Material.NETHERITE_BLOCK,
            Material.BEACON
        ));
        
        // Tools & Weapons
        ICON_CATEGORIES.put("Tools & Weapons", Arrays.asList(
            Material.DIAMOND_SWORD, Material.NETHERITE_SWORD,
            Material.BOW, Material.CROSSBOW, Material.TRIDENT,
            Material.SHIELD, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE,
            Material.DIAMOND_AXE
        ));
        
        // Armor
        ICON_CATEGORIES.put("Armor", Arrays.asList(
            Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
            Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS,
            Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE,
            Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS,
            Material.ELYTRA
        ));
        
        // Food & Farming
        ICON_CATEGORIES.put("Food & Farming", Arrays.asList(
            Material.GOLDEN_APPLE, Material.ENCHANTED_GOLDEN_APPLE,
            Material.CAKE, Material.WHEAT, Material.CARROT,
            Material.POTATO, Material.BEETROOT, Material.MELON_SLICE,
            Material.SWEET_BERRIES
        ));
        
        // Redstone & Technical
        ICON_CATEGORIES.put("Redstone", Arrays.asList(
            Material.REDSTONE, Material.REDSTONE_BLOCK, Material.REDSTONE_TORCH,
            Material.REPEATER, Material.COMPARATOR, Material.HOPPER,
            Material.DROPPER, Material.DISPENSER, Material.OBSERVER
        ));
        
        // Building Blocks
        ICON_CATEGORIES.put("Building", Arrays.asList(
            Material.OAK_LOG, Material.STONE, Material.COBBLESTONE,
            Material.BRICKS, Material.QUARTZ_BLOCK, Material.PRISMARINE,
            Material.PURPUR_BLOCK, Material.END_STONE_BRICKS, Material.DEEPSLATE
        ));
        
        // Decorative
        ICON_CATEGORIES.put("Decorative", Arrays.asList(
            Material.PAINTING, Material.ITEM_FRAME, Material.GLOW_ITEM_FRAME,
            Material.FLOWER_POT, Material.ARMOR_STAND, Material.BELL,
            Material.LANTERN, Material.SOUL_LANTERN, Material.SEA_LANTERN
        ));
        
        // Special & Rare
        ICON_CATEGORIES.put("Special", Arrays.asList(
            Material.NETHER_STAR, Material.DRAGON_EGG, Material.TOTEM_OF_UNDYING,
            Material.HEART_OF_THE_SEA, Material.CONDUIT, Material.ENCHANTING_TABLE,
            Material.ANVIL, Material.GRINDSTONE, Material.SMITHING_TABLE
        ));
        
        // Colors
        ICON_CATEGORIES.put("Colors", Arrays.asList(
            Material.WHITE_STAINED_GLASS, Material.RED_STAINED_GLASS,
            Material.ORANGE_STAINED_GLASS, Material.YELLOW_STAINED_GLASS,
            Material.LIME_STAINED_GLASS, Material.GREEN_STAINED_GLASS,
            Material.CYAN_STAINED_GLASS, Material.LIGHT_BLUE_STAINED_GLASS,
            Material.BLUE_STAINED_GLASS, Material.PURPLE_STAINED_GLASS,
            Material.MAGENTA_STAINED_GLASS, Material.PINK_STAINED_GLASS
        ));
    }
    
    public IconSelectorGUI(PlayerVaultZ plugin, Player viewer, Vault vault, VaultSelectorGUI parentGUI) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.vault = vault;
        this.parentGUI = parentGUI;
        this.currentIcons = new ArrayList<>();
        
        // Icons must be loaded before createGUI, because populateIcons and the page count in
        // setupNavigation both read currentIcons.
        loadIconsForCategory(currentCategory);
        createGUI();
    }
    
    /**
     * For "All" the lists are concatenated in map order: 6 Storage entries, eight lists of 9 and
     * 12 Colors make 90 materials, exactly two pages of 45. Each single category has at most 12
     * entries and fits on page 0.
     */
    private void loadIconsForCategory(String category) {
        currentIcons.clear();
        
        if (category.equals("All")) {
            ICON_CATEGORIES.values().forEach(currentIcons::addAll);
        } else {
            // An unknown name falls back to an empty list, which gives a page of empty slots and
            // no next-page arrow.
            currentIcons.addAll(ICON_CATEGORIES.getOrDefault(category, new ArrayList<>()));
        }
    }
    
    private void createGUI() {
        // The § sequences are legacy color codes: a gold title with the category name in gray.
        String title = String.format("§6Select Icon for Vault #%d §7(%s)",
            vault.getVaultNumber(), currentCategory);
        
        // Passing this as the holder ties the inventory to this object, so code holding the
        // inventory can reach this GUI through its holder.
        inventory = Bukkit.createInventory(this, GUI_SIZE, title);
        populateIcons();
        setupNavigation();
    }
    
    private void populateIcons() {
        // Clear icon slots
        for (int i = 0; i < ICONS_PER_PAGE; i++) {
            inventory.setItem(i, null);
        }
        
        // Calculate pagination
        int startIndex = currentPage * ICONS_PER_PAGE;
        // Clamps the last page: with 90 icons on page 1, start is 45 and end is min(90, 90) = 90;
        // for a category of 6, end is 6 and slots 6 to 44 stay empty.
        int endIndex = Math.min(startIndex + ICONS_PER_PAGE, currentIcons.size());
        
        // Add icons for current page
        for (int i = startIndex; i < endIndex; i++) {
            Material material = currentIcons.get(i);
            // Maps the list index back into 0..44; index 47 on page 1 lands in slot 2.
            int slot = i - startIndex;
            
            inventory.setItem(slot, createIconItem(material));
        }
    }
    
    private ItemStack createIconItem(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // When getItemMeta yields null, the item is returned with no custom name or lore.
        if (meta != null) {
            String name = formatMaterialName(material);
            // Compared with the vault's saved icon, which is null after a reset, so no entry is
            // marked current then.
            boolean isCurrentIcon = (material == vault.getMetadata().getCustomIcon());
            
            if (isCurrentIcon) {
                meta.setDisplayName("§a§l" + name + " §r§7(Current)");
            } else {
                meta.setDisplayName("§e" + name);
            }
            
            List<String> lore = new ArrayList<>();
            lore.add("§7\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            
            if (isCurrentIcon) {
                lore.add("§aThis is the current icon");
            }
            
            lore.add("§7Click to set as vault icon");
            lore.add("§7\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            
            meta.setLore(lore);
            // Hides attribute and extra tooltip lines so the entry shows only the name and lore
            // set here.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    private String formatMaterialName(Material material) {
        // Example: NETHERITE_INGOT becomes "netherite ingot", and the loop below turns it into
        // "Netherite Ingot".
        String name = material.name().toLowerCase().replace('_', ' ');
        String[] words = name.split(" ");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            // Skips the empty pieces that split produces from consecutive underscores; trim then
            // drops the final trailing space.
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        
        return formatted.toString().trim();
    }
    
    private void setupNavigation() {
        // Category navigation
        int categorySlot = 45;
        // LinkedHashMap keeps insertion order, so the first four keys fill slots 45 to 48 in the
        // same order handleNavigationClick maps those slots to names; reordering or renaming keys
        // must be matched there.
        for (String category : ICON_CATEGORIES.keySet()) {
            // Slot 49 onward holds fixed buttons, so only four categories get buttons; the rest
            // are reachable only through "All".
            if (categorySlot > 48) break;
            
            boolean isSelected = category.equals(currentCategory);
            Material buttonMaterial = isSelected ? Material.LIME_DYE : Material.GRAY_DYE;
            
            inventory.setItem(categorySlot, createNavigationItem(
                buttonMaterial,
                (isSelected ? "§a" : "§7") + category,
                Arrays.asList(
                    "§7" + ICON_CATEGORIES.get(category).size() + " icons",
                    "",
                    isSelected ? "§aCurrently selected" : "§eClick to view"
                )
            ));
            categorySlot++;
        }
        
        // All icons option
        boolean allSelected = currentCategory.equals("All");
        inventory.setItem(49, createNavigationItem(
            allSelected ? Material.NETHER_STAR : Material.QUARTZ,
            (allSelected ? "§a" : "§7") + "All Icons",
            Arrays.asList(
                "§7View all available icons",
                "",
                allSelected ? "§aCurrently selected" : "§eClick to view all"
            )
        ));
        
        // Reset to default
        inventory.setItem(50, createNavigationItem(
            Material.BARRIER,
            "§cReset Icon",
            Arrays.asList(
                "§7Remove custom icon",
                "§7and use default chest"
            )
        ));
        
        // Page navigation
        if (currentPage > 0) {
            // Lore uses 1-based page numbers; since currentPage is zero-based, the previous page's
            // label equals currentPage, so page index 1 reads "Go to page 1".
            inventory.setItem(51, createNavigationItem(
                Material.ARROW,
                "§aPrevious Page",
                Arrays.asList("§7Go to page " + currentPage)
            ));
        }
        
        // Back button
        inventory.setItem(52, createNavigationItem(
            Material.DARK_OAK_DOOR,
            "§cBack to Vault Selector",
            Arrays.asList("§7Return to vault list")
        ));
        
        // Next page
        int totalPages = (int) Math.ceil(currentIcons.size() / (double) ICONS_PER_PAGE);
        // Ceiling of size/45: 90 icons give 2 pages, so the next arrow shows only on page 0 and
        // reads "Go to page 2", currentPage + 2 being the next page in 1-based form.
        if (currentPage < totalPages - 1) {
            inventory.setItem(53, createNavigationItem(
                Material.ARROW,
                "§aNext Page",
                Arrays.asList("§7Go to page " + (currentPage + 2))
            ));
        }
    }
    
    /**
     * Shared builder for bottom-row buttons; unlike icon entries it hides only attributes.
     */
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
    
    /**
     * Takes a slot index of this inventory and dispatches on whether it lies in the icon area or
     * the navigation row.
     */
    public void handleClick(int slot) {
        if (slot < ICONS_PER_PAGE) {
            // Icon selection
            int index = currentPage * ICONS_PER_PAGE + slot;
            // Clicks on empty slots past the end of the list are ignored.
            if (index < currentIcons.size()) {
                Material selectedIcon = currentIcons.get(index);
                
                // Set the custom icon
                vault.getMetadata().setCustomIcon(selectedIcon);
                // The icon is set before saving so the stored vault carries it; the player is then
                // told, the inventory closed, and the parent refreshed before reopening so it
                // shows the new icon.
                plugin.getVaultManager().saveVault(vault);
                
                viewer.sendMessage(Component.text("Vault icon changed to: " + formatMaterialName(selectedIcon))
                    .color(NamedTextColor.GREEN));
                
                // Close current GUI
                viewer.closeInventory();
                
                // Refresh parent GUI to show new icon and return to it
                if (parentGUI != null) {
                    parentGUI.refreshAfterIconChange();
                    parentGUI.open();
                }
            }
        } else if (slot >= ICONS_PER_PAGE) {
            // Navigation
            handleNavigationClick(slot);
        }
    }
    
    private void handleNavigationClick(int slot) {
        // Slots without a matching case do nothing.
        switch (slot) {
            case 45 -> changeCategory("Storage");
            case 46 -> changeCategory("Valuables");
            case 47 -> changeCategory("Tools & Weapons");
            case 48 -> changeCategory("Armor");
            case 49 -> changeCategory("All");
            case 50 -> {
                // Reset to default
                vault.getMetadata().setCustomIcon(null);
                plugin.getVaultManager().saveVault(vault);
                
                viewer.sendMessage(Component.text("Vault icon reset to default")
                    .color(NamedTextColor.YELLOW));
                
                // Close and return to vault selector
                viewer.closeInventory();
                if (parentGUI != null) {
                    parentGUI.refreshAfterIconChange();
                    parentGUI.open();
                }
            }
            case 51 -> {
                // Previous page
                if (currentPage > 0) {
                    // The bounds check repeats the one setupNavigation uses to decide whether an
                    // arrow appears, so clicking an empty slot 51 or 53 does nothing.
                    currentPage--;
                    refresh();
                }
            }
            case 52 -> {
                // Back to parent
                viewer.closeInventory();
                if (parentGUI != null) {
                    // The parent is refreshed here as well, even though this path leaves the icon
                    // unchanged.
                    parentGUI.refreshAfterIconChange();
                    parentGUI.open();
                }
            }
            case 53 -> {
                // Next page
                int totalPages = (int) Math.ceil(currentIcons.size() / (double) ICONS_PER_PAGE);
                if (currentPage < totalPages - 1) {
                    currentPage++;
                    refresh();
                }
            }
        }
    }
    
    private void changeCategory(String category) {
        // Clicking the category already shown is ignored, so the page is not reset and the
        // inventory is not reopened.
        if (!category.equals(currentCategory)) {
            currentCategory = category;
            currentPage = 0;
            loadIconsForCategory(category);
            refresh();
        }
    }
    
    private void refresh() {
        // The old inventory is cleared and rebuilt first, then its contents are copied into a new
        // one carrying the updated title.
        inventory.clear();
        populateIcons();
        setupNavigation();
        
        // Update title
        String title = String.format("§6Select Icon for Vault #%d §7(%s)",
            vault.getVaultNumber(), currentCategory);
        
        // Reopen as a new inventory so the title matches the category
        Inventory newInv = Bukkit.createInventory(this, GUI_SIZE, title);
        newInv.setContents(inventory.getContents());
        inventory = newInv;
        // Opening the new inventory replaces the view the player has open.
        viewer.openInventory(inventory);
    }
    
    public void open() {
        // Shows the inventory as it stands; the constructor built it, so this can be called right
        // after construction.
        viewer.openInventory(inventory);
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
