/*
 * Sorts vault contents by building a text key for each item and ordering items by plain string
 * comparison of those keys. Each SortMethod holds a pattern of '|'-separated placeholders.
 * getSortableMap derives a value for each placeholder from the material name, meta, enchantments
 * and potion data, and getSortableString substitutes those values into the pattern. Two-digit
 * prefixes such as "01" and "20" on group, category and tier values make alphabetical order match
 * the intended order. sortItems drops empty slots, sorts copies and packs them at the front of a
 * new array the same length as the input.
 */
package com.bellerix.playervaultz.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;

public class ImprovedVaultSorter {

    /**
     * In each pattern, earlier placeholders decide the order and later ones only break ties.
     */
    public enum SortMethod {
        CATEGORY_NAME("Category & Name", "{materialGroup}|{category}|{name}|{tier}|{customName}"),
        MATERIAL_GROUPED("Material Grouped", "{materialGroup}|{category}|{name}|{tier}|{customName}"),
        NAME_ONLY("Name Only", "{name}|{tier}|{customName}"),
        BLOCKS_FIRST("Blocks First", "{blocksFirst}|{category}|{name}|{tier}|{customName}"),
        ITEMS_FIRST("Items First", "{itemsFirst}|{category}|{name}|{tier}|{customName}"),
        /**
         * Tier leads, so a netherite item ("10netherite") comes before an iron one ("40iron"), and
         * items with no tier ("99none") come last.
         */
        TIER_FIRST("Tier First", "{tier}|{category}|{name}|{customName}"),
        CUSTOM_NAME("Custom Names First", "{customName}|{category}|{name}|{tier}");

        private final String displayName;
        private final String sortPattern;

        SortMethod(String displayName, String sortPattern) {
            this.displayName = displayName;
            this.sortPattern = sortPattern;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return getDescription(null);
        }

        /**
         * The config text is looked up by constant name, for example "TIER_FIRST". The hardcoded
         * text is used only when no config is passed.
         */
        public String getDescription(GUIConfig guiConfig) {
            if (guiConfig != null) {
                return guiConfig.getSortMethodDescription(this.name());
            }

            // Fallback to hardcoded descriptions if config is not available
            return switch (this) {
                case CATEGORY_NAME -> "Groups by material type then category";
                case MATERIAL_GROUPED -> "Groups by material type";
                case NAME_ONLY -> "Sorts alphabetically by item name";
                case BLOCKS_FIRST -> "Places blocks before other items";
                case ITEMS_FIRST -> "Places items/tools before blocks";
                case TIER_FIRST -> "Sorts by material tier (netherite, diamond, etc.)";
                case CUSTOM_NAME -> "Shows renamed items first";
            };
        }

        /**
         * Wraps around: CUSTOM_NAME, the seventh constant at ordinal 6, gives (6 + 1) % 7 = 0,
         * which is CATEGORY_NAME.
         */
        public SortMethod next() {
            SortMethod[] values = values();
            int nextIndex = (ordinal() + 1) % values.length;
            return values[nextIndex];
        }

        /**
         * Package-private; only the key builder in this class reads it.
         */
        String getSortPattern() {
            return sortPattern;
        }
    }

    /**
     * Sorts an array of items according to the specified sort method.
     */
    public static ItemStack[] sortItems(ItemStack[] items, SortMethod sortMethod) {
        return sortItems(items, sortMethod, false);
    }

    /**
     * Sorts an array of items with optional debug logging.
     */
    public static ItemStack[] sortItems(ItemStack[] items, SortMethod sortMethod, boolean debugMode) {
        return sortItems(items, sortMethod, debugMode, null);
    }

    /**
     * Comparator.comparing rebuilds an item's key on every comparison, so in debug mode one item
     * can be logged several times. List.sort is stable, so items with equal keys keep their input
     * order.
     */
    public static ItemStack[] sortItems(ItemStack[] items, SortMethod sortMethod, boolean debugMode, Logger logger) {
        if (items == null || items.length == 0) {
            // A null or zero-length array comes back as the same instance.
            return items;
        }

        // Create a list of non-null items
        List<ItemStack> itemList = new ArrayList<>();
        for (ItemStack item : items) {
            // Null and AIR slots are dropped, and the result holds copies rather than the input
            // stacks.
            if (item != null && item.getType() != Material.AIR) {
                itemList.add(item.clone());
            }
        }

        if (itemList.isEmpty()) {
            // When every slot is empty, the original array is returned rather than a new one.
            return items;
        }

        // Sort using the specified method
        itemList.sort(Comparator.comparing(item -> getSortableString(item, sortMethod, debugMode, logger)));

        // Convert back to array and fill remaining slots with null
        ItemStack[] sortedItems = new ItemStack[items.length];
        // Sorted items fill the front, and the tail stays null: [null, DIRT, AIR, STONE] becomes
        // two sorted stacks followed by two nulls.
        for (int i = 0; i < itemList.size(); i++) {
            sortedItems[i] = itemList.get(i);
        }

        return sortedItems;
    }

    private static String getSortableString(ItemStack item, SortMethod sortMethod) {
        return getSortableString(item, sortMethod, false);
    }

    private static String getSortableString(ItemStack item, SortMethod sortMethod, boolean debugMode) {
        return getSortableString(item, sortMethod, debugMode, null);
    }

    private static String getSortableString(ItemStack item, SortMethod sortMethod, boolean debugMode, Logger logger) {
        Map<String, String> sortableMap = getSortableMap(item, debugMode, logger);
        String sortableString = sortMethod.getSortPattern();

        // Replace all placeholders with actual values
        for (Map.Entry<String, String> entry : sortableMap.entrySet()) {
            String placeholder = entry.getKey();
            String sortableValue = entry.getValue();

            sortableString = sortableString.replace(placeholder, sortableValue);
        }

        if (debugMode && logger != null) {
            logger.info("[SORT DEBUG] " + item.getType().name() + " -> " + sortableString);
        }

        return sortableString;
    }

    private static Map<String, String> getSortableMap(ItemStack item) {
        return getSortableMap(item, false);
    }
    private static Map<String, String> getSortableMap(ItemStack item, boolean debugMode) {
        return getSortableMap(item, debugMode, null);
    }

    private static Map<String, String> getSortableMap(ItemStack item, boolean debugMode, Logger logger) {
        // An empty map leaves the pattern text unchanged.
        if (item == null || item.getType() == Material.AIR) {
            return new HashMap<>();
        }

        boolean isBlock = item.getType().isBlock();

        // Block / item ordering prefixes
        char blocksFirst;
        char itemsFirst;

        // '!' (0x21) sorts before '#' (0x23), so whichever kind gets '!' comes first under
        // BLOCKS_FIRST or ITEMS_FIRST.
        if (isBlock) {
            blocksFirst = '!';
            itemsFirst = '#';
        } else {
            blocksFirst = '#';
            itemsFirst = '!';
        }

        if (debugMode && logger != null) {
            logger.info("[SORT DEBUG] " + item.getType().name() + " isBlock=" + isBlock);
        }

        // Extract color and base type
        String[] typeAndColor = getTypeAndColor(item.getType().name());
        String typeName = typeAndColor[0];
        String color = typeAndColor[1];

        // Get category based on material type
        String category = getCategory(item.getType());

        // Add enchantments to type name
        String enchantments = getEnchantmentString(item);
        // Enchantments extend {name}. Under NAME_ONLY, a plain diamond sword's key continues
        // "|20diamond" and an enchanted one's continues "|sharpness:5", and '2' < 's' puts the
        // plain sword first.
        if (!enchantments.isEmpty()) {
            typeName += "|" + enchantments;
        }

        // Get custom name
        String customName = "\uffff"; // prevents custom name sorting at the top
        // '\uffff' sorts after every name, colour codes ('\u00a7') included, so unnamed items
        // follow named ones when customName leads the key.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            customName = item.getItemMeta().getDisplayName();
        }

        // Get lore
        String lore = "~";
        // Lines are joined with commas, and "~" stands in when there is no lore. The result only
        // feeds {lore}.
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            List<String> loreList = item.getItemMeta().getLore();
            if (loreList != null && !loreList.isEmpty()) {
                lore = String.join(",", loreList);
            }
        }

        // Get tier based on material
        String tier = getTier(item);

        // Get potion effect if applicable
        String potionEffect = "";
        if (item.hasItemMeta() && item.getItemMeta() instanceof PotionMeta potionMeta) {
            // Any exception while reading potion data leaves potionEffect empty, so the item still
            // sorts.
            try {
                if (potionMeta.getBasePotionData() != null) {
                    PotionData pdata = potionMeta.getBasePotionData();
                    if (pdata != null && pdata.getType() != null && pdata.getType().getEffectType() != null) {
                        // The effect name is appended to {name}, so potions of the same material
                        // are ordered by effect.
                        potionEffect = "|" + pdata.getType().getEffectType().getName();
                    }
                }
            } catch (Exception ignored) {
                // Leave the potion effect empty if it cannot be read
            }
        }

        // Get material family for grouping (wood types, stone types, etc.)
        String materialGroup = getMaterialGroup(item.getType());

        // Keys carry the braces exactly as they are written in the patterns, because substitution
        // is plain text replacement.
        Map<String, String> sortableMap = new HashMap<>();

        sortableMap.put("{itemsFirst}", String.valueOf(itemsFirst));
        sortableMap.put("{blocksFirst}", String.valueOf(blocksFirst));
        sortableMap.put("{name}", typeName + potionEffect);
        sortableMap.put("{color}", color);
        sortableMap.put("{category}", category);
        sortableMap.put("{materialGroup}", materialGroup);
        sortableMap.put("{customName}", customName);
        sortableMap.put("{lore}", lore);
        sortableMap.put("{tier}", tier);

        return sortableMap;
    }

    /**
     * Strips a leading dye colour: RED_WOOL gives {"wool", "red"} and LIGHT_BLUE_WOOL gives
     * {"wool", "light_blue"}. With no match the colour is "". Coloured variants therefore share
     * the same {name} value.
     */
    private static String[] getTypeAndColor(String materialName) {
        String name = materialName.toLowerCase();
        String color = "";

        // Extract color from material name
        String[] colors = {"white", "orange", "magenta", "light_blue", "light_gray", "yellow",
                "lime", "pink", "gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

        for (String colorName : colors) {
            if (name.startsWith(colorName + "_")) {
                color = colorName;
                name = name.substring(colorName.length() + 1);
                break;
            }
        }

        return new String[]{name, color};
    }

    /**
     * The first match wins, so check order matters. DARK_OAK is kept out of 10oak, REDSTONE_BLOCK
     * returns 06redstone before the STONE test, and GOLDEN_APPLE returns 04gold before the food
     * checks.
     */
    private static String getMaterialGroup(Material material) {
        String name = material.name();

        // Group by material families
        if (name.contains("NETHERITE")) return "01netherite";
        if (name.contains("DIAMOND")) return "02diamond";
        if (name.contains("EMERALD")) return "03emerald";
        if (name.contains("GOLD")) return "04gold";
        if (name.contains("IRON")) return "05iron";
        if (name.contains("REDSTONE")) return "06redstone";
        if (name.contains("LAPIS")) return "07lapis";
        if (name.contains("QUARTZ")) return "08quartz";
        if (name.contains("COAL")) return "09coal";

        // Wood types
        if (name.contains("OAK") && !name.contains("DARK_OAK")) return "10oak";
        if (name.contains("BIRCH")) return "11birch";
        if (name.contains("SPRUCE")) return "12spruce";
        if (name.contains("JUNGLE")) return "13jungle";
        if (name.contains("ACACIA")) return "14acacia";
        if (name.contains("DARK_OAK")) return "15dark_oak";
        if (name.contains("MANGROVE")) return "16mangrove";
        if (name.contains("CHERRY")) return "17cherry";
        if (name.contains("BAMBOO")) return "18bamboo";
        if (name.contains("CRIMSON")) return "19crimson";
        if (name.contains("WARPED")) return "20warped";

        // Stone types
        if (name.contains("COBBLESTONE")) return "25cobblestone";
        if (name.contains("STONE") && !name.contains("COBBLESTONE")) return "24stone";
        if (name.contains("GRANITE")) return "26granite";
        if (name.contains("DIORITE")) return "27diorite";
        if (name.contains("ANDESITE")) return "28andesite";

        // Food groups
        if (material.isEdible()) {
            // Edible items that match none of these fall to 39food_other.
            if (name.contains("APPLE")) return "30apple";
            if (name.contains("BREAD")) return "31bread";
            if (name.contains("MEAT") || name.contains("BEEF") || name.contains("PORK") || name.contains("CHICKEN") || name.contains("MUTTON")) return "32meat";
            return "39food_other";
        }

        // Default grouping by first letter
        char firstLetter = name.charAt(0);
        // Other materials group by initial: SAND gives "99S".
        return "99" + firstLetter;
    }

    /**
     * The first match wins. BOWL is kept out of the bow category, and BOW gives 06tools_bow.
     * Blocks are split into subgroups, and anything that is neither edible nor a block gives
     * 99items.
     */
    private static String getCategory(Material material) {
        String name = material.name();

        // Tool categories
        if (name.contains("_PICKAXE")) return "01tools_pickaxe";
        if (name.contains("_AXE") && !name.equals("ITEM_FRAME")) return "02tools_axe";
        if (name.contains("_SHOVEL") || name.contains("_SPADE")) return "03tools_shovel";
        if (name.contains("_HOE")) return "04tools_hoe";
        if (name.contains("_SWORD")) return "05tools_sword";
        if ((name.contains("BOW") && !name.equals("BOWL")) || name.contains("CROSSBOW")) return "06tools_bow";

        // Armor categories
        if (name.contains("_HELMET")) return "10armor_helmet";
        if (name.contains("_CHESTPLATE")) return "11armor_chestplate";
        if (name.contains("_LEGGINGS")) return "12armor_leggings";
        if (name.contains("_BOOTS")) return "13armor_boots";
        if (name.contains("SHIELD")) return "14armor_shield";

        // Consumables
        if (material.isEdible()) return "20food";

        // Building blocks
        if (material.isBlock()) {
            if (name.contains("LOG") || name.contains("WOOD")) return "30blocks_wood";
            if (name.contains("STONE")) return "31blocks_stone";
            if (name.contains("DIRT") || name.contains("GRASS")) return "32blocks_dirt";
            if (name.contains("ORE")) return "33blocks_ore";
            return "39blocks_other";
        }

        // Default
        return "99items";
    }

    /**
     * Two-digit prefixes order the tiers netherite 10, diamond 20, gold 30, iron 40, stone 50,
     * wood 60, leather 70, then none 99. IRON_HORSE_ARMOR gives 40iron.
     */
    private static String getTier(ItemStack item) {
        String type = item.getType().name();

        // Tool/armor tiers
        if (type.contains("NETHERITE")) return "10netherite";
        if (type.contains("DIAMOND")) return "20diamond";
        if (type.contains("GOLD")) return "30gold";
        if (type.contains("IRON")) return "40iron";
        if (type.contains("STONE")) return "50stone";
        if (type.contains("WOOD") || type.contains("WOODEN")) return "60wood";
        if (type.contains("LEATHER")) return "70leather";

        return "99none";
    }

    /**
     * Builds comma-separated "key:level" pairs without the namespace, such as
     * "sharpness:5,unbreaking:3", in the meta map's iteration order. It returns "" when the item
     * has no meta or no enchantments.
     */
    private static String getEnchantmentString(ItemStack item) {
        if (!item.hasItemMeta()) return "";

        Map<Enchantment, Integer> enchants = item.getItemMeta().getEnchants();
        if (enchants.isEmpty()) return "";

        StringBuilder enchantString = new StringBuilder();
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            if (enchantString.length() > 0) {
                enchantString.append(",");
            }
            enchantString.append(entry.getKey().getKey().getKey()).append(":").append(entry.getValue());
        }

        return enchantString.toString();
    }
}
