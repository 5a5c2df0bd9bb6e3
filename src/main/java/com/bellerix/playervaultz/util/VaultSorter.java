package com.bellerix.playervaultz.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VaultSorter {
    
    /**
     * Sort types available for vault organization
     */
    public enum SortType {
        ALPHABETICAL("Alphabetical (A-Z)", "Sort items by name alphabetically"),
        TYPE("By Type", "Group items by material type"),
        QUANTITY("By Quantity", "Sort by stack size (high to low)"),
        RARITY("By Rarity", "Sort by item rarity/value"),
        CUSTOM_NAME("By Custom Name", "Sort items with custom names first");
        
        private final String displayName;
        private final String description;
        
        SortType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public String getDescription() {
            return description;
        }
        
        /**
         * Cycles to the next sort type
         */
        public SortType next() {
            SortType[] values = values();
            // The modulo wraps the last constant back to the first: CUSTOM_NAME.next() is
            // ALPHABETICAL. Reordering the constants changes this cycle.
            int nextIndex = (this.ordinal() + 1) % values.length;
            return values[nextIndex];
        }
    }
    
    /**
     * Sorts an array of ItemStacks according to the specified sort type
     */
    public static ItemStack[] sortItems(ItemStack[] items, SortType sortType) {
        // Null or empty input is returned as the same reference, not a new array.
        if (items == null || items.length == 0) {
            return items;
        }
        
        // Create a list of non-null items with their original positions
        List<ItemStackWithPosition> nonNullItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            // AIR stacks count as empty slots and are dropped, just like nulls.
            if (items[i] != null && items[i].getType() != Material.AIR) {
                nonNullItems.add(new ItemStackWithPosition(items[i], i));
            }
        }
        
        // Sort the items based on the sort type
        switch (sortType) {
            // List.sort is stable, so items that compare equal keep their original slot order. A
            // null sortType throws NullPointerException at this switch.
            case ALPHABETICAL:
                nonNullItems.sort(VaultSorter::compareAlphabetical);
                break;
            case TYPE:
                nonNullItems.sort(VaultSorter::compareByType);
                break;
            case QUANTITY:
                nonNullItems.sort(VaultSorter::compareByQuantity);
                break;
            case RARITY:
                nonNullItems.sort(VaultSorter::compareByRarity);
                break;
            case CUSTOM_NAME:
                nonNullItems.sort(VaultSorter::compareByCustomName);
                break;
        }
        
        // Create new array and place sorted items
        ItemStack[] result = new ItemStack[items.length];
        // Sorted stacks are packed from slot 0; null and AIR slots all end up as trailing nulls,
        // and the result keeps the input's length. Each stack is cloned, so changes to the result
        // do not reach the input's stacks.
        for (int i = 0; i < nonNullItems.size(); i++) {
            result[i] = nonNullItems.get(i).item.clone();
        }
        
        return result;
    }
    
    /**
     * Compares two ItemStacks alphabetically by display name
     */
    private static int compareAlphabetical(ItemStackWithPosition a, ItemStackWithPosition b) {
        String nameA = getItemDisplayName(a.item);
        String nameB = getItemDisplayName(b.item);
        // Custom names are compared by their raw characters, ignoring case only.
        return nameA.compareToIgnoreCase(nameB);
    }
    
    /**
     * Compares two ItemStacks by material type, then by quantity (descending)
     */
    private static int compareByType(ItemStackWithPosition a, ItemStackWithPosition b) {
        // Compares enum constant names as strings, so grouping follows the alphabetical order of
        // names, not declaration order.
        int typeCompare = a.item.getType().name().compareTo(b.item.getType().name());
        if (typeCompare != 0) {
            return typeCompare;
        }
        // If same type, sort by quantity (descending)
        return Integer.compare(b.item.getAmount(), a.item.getAmount());
    }
    
    /**
     * Compares two ItemStacks by quantity (descending), then alphabetically
     */
    private static int compareByQuantity(ItemStackWithPosition a, ItemStackWithPosition b) {
        int quantityCompare = Integer.compare(b.item.getAmount(), a.item.getAmount());
        if (quantityCompare != 0) {
            return quantityCompare;
        }
        // If same quantity, sort alphabetically
        return getItemDisplayName(a.item).compareToIgnoreCase(getItemDisplayName(b.item));
    }
    
    /**
     * Compares two ItemStacks by rarity/value, then alphabetically
     */
    private static int compareByRarity(ItemStackWithPosition a, ItemStackWithPosition b) {
        int rarityA = getItemRarity(a.item);
        int rarityB = getItemRarity(b.item);
        
        // Arguments are swapped so that higher scores come first.
        int rarityCompare = Integer.compare(rarityB, rarityA); // Higher rarity first
        if (rarityCompare != 0) {
            return rarityCompare;
        }
        // If same rarity, sort alphabetically
        return getItemDisplayName(a.item).compareToIgnoreCase(getItemDisplayName(b.item));
    }
    
    /**
     * Compares two ItemStacks by whether they have custom names, then alphabetically
     */
    private static int compareByCustomName(ItemStackWithPosition a, ItemStackWithPosition b) {
        boolean hasCustomA = hasCustomName(a.item);
        boolean hasCustomB = hasCustomName(b.item);
        
        if (hasCustomA && !hasCustomB) {
            // Named items go before unnamed ones; ties in either group fall through to the name
            // comparison.
            return -1; // Custom names first
        } else if (!hasCustomA && hasCustomB) {
            return 1;
        }
        
        // If both have or don't have custom names, sort alphabetically
        return compareAlphabetical(a, b);
    }
    
    /**
     * Gets the display name of an item, using custom name if available, otherwise material name
     */
    private static String getItemDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        
        // Use material name as fallback
        String materialName = item.getType().name().toLowerCase().replace('_', ' ');
        return capitalizeWords(materialName);
    }
    
    /**
     * Checks if an item has a custom display name
     */
    private static boolean hasCustomName(ItemStack item) {
        return item.hasItemMeta() && item.getItemMeta().hasDisplayName();
    }
    
    /**
     * Gets the "rarity" score of an item for sorting purposes
     * Higher values = more rare/valuable
     */
    private static int getItemRarity(ItemStack item) {
        // Meta with a name, lore, enchantments or model data decides the score alone; other items
        // are scored by material in the switch below.
        ItemMeta meta = item.getItemMeta();
        if (meta != null && (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants() || meta.hasCustomModelData())) {
            int rarity = 0;
            
            // Items with custom names are more rare
            if (meta.hasDisplayName()) {
                rarity += 100;
            }
            
            // Items with lore are more rare
            if (meta.hasLore()) {
                rarity += 50;
            }
            
            // Enchanted items are more rare
            if (meta.hasEnchants()) {
                // Example: custom name, lore and two enchantments give 100 + 50 + 2 * 25 = 200.
                rarity += 25 * meta.getEnchants().size();
            }
            
            // Items with custom model data are more rare
            if (meta.hasCustomModelData()) {
                rarity += 75;
            }
            
            return rarity;
        }
        
        // Basic rarity based on material type
        switch (item.getType()) {
            case EMERALD:
            case DIAMOND:
            case NETHERITE_INGOT:
            case NETHER_STAR:
            case TOTEM_OF_UNDYING:
                return 12;
            case DIAMOND_SWORD:
            case DIAMOND_PICKAXE:
            case DIAMOND_AXE:
            case DIAMOND_SHOVEL:
            case DIAMOND_HOE:
            case DIAMOND_HELMET:
            case DIAMOND_CHESTPLATE:
            case DIAMOND_LEGGINGS:
            case DIAMOND_BOOTS:
                return 15;
            case NETHERITE_SWORD:
            case NETHERITE_PICKAXE:
            case NETHERITE_AXE:
            case NETHERITE_SHOVEL:
            case NETHERITE_HOE:
            case NETHERITE_HELMET:
            case NETHERITE_CHESTPLATE:
            case NETHERITE_LEGGINGS:
            case NETHERITE_BOOTS:
                return 20;
            case GOLDEN_APPLE:
            case ENCHANTED_GOLDEN_APPLE:
                return 10;
            case IRON_SWORD:
            case IRON_PICKAXE:
            case IRON_AXE:
            case IRON_SHOVEL:
            case IRON_HOE:
                return 8;
            case GOLD_INGOT:
                return 5;
            case IRON_INGOT:
                return 5;
            default:
                return 1;
        }
    }
    
    /**
     * Capitalizes the first letter of each word in a string
     */
    private static String capitalizeWords(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        
        // A leading space would give an empty first token; the isEmpty check below skips it,
        // though its separating space is still added.
        String[] words = str.split("\\s+");
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            String word = words[i];
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
            }
        }
        
        return result.toString();
    }
    
    /**
     * Helper class to keep track of ItemStacks and their original positions
     */
    private static class ItemStackWithPosition {
        /**
         * The slot index is kept alongside the stack, but none of the comparators read it.
         */
        final ItemStack item;
        final int originalPosition;
        
        ItemStackWithPosition(ItemStack item, int originalPosition) {
            this.item = item;
            this.originalPosition = originalPosition;
        }
    }
}
