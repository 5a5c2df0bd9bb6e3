// Stand-in for the Bukkit API (not the real server): the materials that the plug-in, its settings and
// its tests name, with stack size, durability, block and food properties.
package org.bukkit;

public enum Material {
    AIR('A'), CAVE_AIR('A'),
    // Blocks
    ANVIL('B'), BARREL('B'), BARRIER('B'), BEACON('B'), BEDROCK('B'), BELL('B'), BLUE_STAINED_GLASS('B'),
    BRICKS('B'), CHEST('B'), COBBLESTONE('B'), COMMAND_BLOCK('B'), CHAIN_COMMAND_BLOCK('B'),
    REPEATING_COMMAND_BLOCK('B'), COMPARATOR('B'), CONDUIT('B'), CYAN_STAINED_GLASS('B'), DARK_OAK_DOOR('B'),
    DEEPSLATE('B'), DIAMOND_BLOCK('B'), DIAMOND_ORE('B'), DIRT('B'), DISPENSER('B'), DRAGON_EGG('B'), DROPPER('B'),
    EMERALD_BLOCK('B'), ENCHANTING_TABLE('B'), ENDER_CHEST('B'), END_STONE_BRICKS('B'), FLOWER_POT('B'),
    GOLD_BLOCK('B'), GRANITE('B'), GRASS_BLOCK('B'), GREEN_STAINED_GLASS('B'), GRINDSTONE('B'), HOPPER('B'),
    IRON_ORE('B'), JIGSAW('B'), LANTERN('B'), LIGHT_BLUE_STAINED_GLASS('B'), LIGHT_BLUE_WOOL('B'),
    LIME_STAINED_GLASS('B'), MAGENTA_STAINED_GLASS('B'), NETHERITE_BLOCK('B'), OAK_LOG('B'), OAK_PLANKS('B'),
    OBSERVER('B'), ORANGE_STAINED_GLASS('B'), PINK_STAINED_GLASS('B'), PLAYER_HEAD('B'), PRISMARINE('B'),
    PURPLE_STAINED_GLASS('B'), PURPUR_BLOCK('B'), QUARTZ_BLOCK('B'), REDSTONE_BLOCK('B'), REDSTONE_TORCH('B'),
    /**
     * SHULKER_BOX and CAKE use kind '1' here, so isBlock gives false for them, while Bukkit
     * reports both as blocks.
     */
    RED_STAINED_GLASS('B'), SEA_LANTERN('B'), SHULKER_BOX('1'), SKELETON_SKULL('B'), SMITHING_TABLE('B'),
    SOUL_LANTERN('B'), SPAWNER('B'), STONE('B'), STRUCTURE_BLOCK('B'), TNT('B'), TRAPPED_CHEST('B'),
    WHITE_STAINED_GLASS('B'), YELLOW_STAINED_GLASS('B'), BLACK_STAINED_GLASS_PANE('B'),
    BLUE_STAINED_GLASS_PANE('B'), GRAY_STAINED_GLASS_PANE('B'), LIME_STAINED_GLASS_PANE('B'),
    RED_STAINED_GLASS_PANE('B'), YELLOW_STAINED_GLASS_PANE('B'), REPEATER('B'),
    // Food
    APPLE('F'), BEETROOT('F'), BREAD('F'), CAKE('1'), CARROT('F'), COOKED_BEEF('F'), ENCHANTED_GOLDEN_APPLE('F'),
    GOLDEN_APPLE('F'), MELON_SLICE('F'), POTATO('F'), SWEET_BERRIES('F'),
    // Tools, weapons and armour (durability)
    BOW(384), CROSSBOW(465), DIAMOND_AXE(1561), DIAMOND_BOOTS(429), DIAMOND_CHESTPLATE(528),
    DIAMOND_HELMET(363), DIAMOND_LEGGINGS(495), DIAMOND_PICKAXE(1561), DIAMOND_SWORD(1561), ELYTRA(432),
    IRON_SWORD(250), IRON_AXE(250), IRON_HOE(250), IRON_PICKAXE(250), IRON_SHOVEL(250), DIAMOND_HOE(1561),
    DIAMOND_SHOVEL(1561), NETHERITE_AXE(2031), NETHERITE_HOE(2031), NETHERITE_SHOVEL(2031), NETHERITE_BOOTS(481), NETHERITE_CHESTPLATE(592), NETHERITE_HELMET(407),
    NETHERITE_LEGGINGS(555), NETHERITE_PICKAXE(2031), NETHERITE_SWORD(2031), SHIELD(336), TRIDENT(250),
    WOODEN_SWORD(59), SPYGLASS('1'), TOTEM_OF_UNDYING('1'),
    // Other items
    ARMOR_STAND('I'), ARROW('I'), BOOK('I'), BUNDLE('1'), CLOCK('I'), COAL('I'), COMPASS('I'), DEBUG_STICK('1'),
    DIAMOND('I'), EMERALD('I'), ENCHANTED_BOOK('1'), GLOW_ITEM_FRAME('I'), GOLD_INGOT('I'), GRAY_DYE('I'),
    HEART_OF_THE_SEA('I'), IRON_INGOT('I'), ITEM_FRAME('I'), KNOWLEDGE_BOOK('1'), LIME_DYE('I'),
    NETHERITE_INGOT('I'), NETHERITE_SCRAP('I'), NETHER_STAR('I'), PAINTING('I'), PAPER('I'), POTION('1'),
    QUARTZ('I'), REDSTONE('I'), SPECTRAL_ARROW('I'), STICK('I'), WHEAT('I'), WRITABLE_BOOK('1'),
    WRITTEN_BOOK('S'), ENDER_PEARL('S');

    private final char kind;
    private final int durability;

    Material(char kind) { this.kind = kind; this.durability = 0; }
    Material(int durability) { this.kind = 'T'; this.durability = durability; }

    public boolean isAir() { return kind == 'A'; }
    public boolean isBlock() { return kind == 'B'; }
    public boolean isEdible() { return kind == 'F'; }
    public short getMaxDurability() { return (short) durability; }

    public int getMaxStackSize() {
        return switch (kind) {
            case 'T', '1' -> 1;
            case 'S' -> 16;
            case 'A' -> 0;
            default -> 64;
        };
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
