/*
 * Loads gui.yml from the plugin's data folder and caches the derived values: navigation buttons
 * keyed by section name in file order, the filler item and its slot list. Everything else is read
 * from the loaded configuration when asked, so reload refreshes all of it by running loadConfig
 * again. Items built from config sections already have '&' colour codes translated;
 * applyPlaceholders then fills {key} values in copies before display. NavigationItem parses one
 * navigation section and hands out clones of its items, so callers cannot change the cached ones.
 */
package com.bellerix.playervaultz.util;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI settings from gui.yml: vault title, navigation row, filler, sounds, sort descriptions and
 * the vault selector's keys
 */
public class GUIConfig {

    private static final String FILE_NAME = "gui.yml";

    private final PlayerVaultZ plugin;
    private YamlConfiguration config;
    /**
     * LinkedHashMap keeps the order in which the keys appear in the file; getNavigationItems
     * exposes it read-only.
     */
    private final Map<String, NavigationItem> navigationItems = new LinkedHashMap<>();
    /**
     * Returned as is by getFillerSlots; it is empty when filler.enabled is false, so callers can
     * loop over it either way.
     */
    private List<Integer> fillerSlots = new ArrayList<>();
    private ItemStack fillerItem;

    public GUIConfig(PlayerVaultZ plugin) {
        this.plugin = plugin;
        // Loaded in the constructor so every getter has a configuration to read from.
        loadConfig();
    }

    /**
     * Loads gui.yml from the data folder, writing the default file first if it is missing
     */
    public void loadConfig() {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            // Runs only when the file is absent, and false means an existing file is never
            // replaced, so edits made to gui.yml are kept.
            plugin.saveResource(FILE_NAME, false);
        }
        config = YamlConfiguration.loadConfiguration(file);

        // Cleared first so a reload drops buttons removed from the file instead of keeping stale
        // ones.
        navigationItems.clear();
        ConfigurationSection navigation = config.getConfigurationSection("navigation");
        if (navigation != null) {
            for (String key : navigation.getKeys(false)) {
                // getKeys(false) lists only direct children, so each button is one sub-section of
                // navigation.
                navigationItems.put(key, new NavigationItem(navigation.getConfigurationSection(key)));
            }
        }

        fillerItem = createItem(config.getConfigurationSection("filler.item"), Material.GRAY_STAINED_GLASS_PANE);
        // filler.enabled defaults to true, and a missing filler.slots gives an empty list, so no
        // slot is filled unless it is listed.
        fillerSlots = config.getBoolean("filler.enabled", true)
                ? config.getIntegerList("filler.slots") : new ArrayList<>();
    }

    public void reload() {
        loadConfig();
    }

    public String getVaultTitle() {
        // {vault_number} stays in the title for applyPlaceholders to fill.
        return config.getString("vault.title", "Vault #{vault_number}");
    }

    /**
     * Replaces {key} placeholders, then translates '&' colour codes
     */
    public String applyPlaceholders(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Keys are replaced in map iteration order. Example: "Vault #{vault_number}" with
            // vault_number=3 becomes "Vault #3".
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Translation runs after substitution, so '&' codes inside placeholder values also become
        // colours.
        return ChatColor.translateAlternateColorCodes('&', result);
    }

    /**
     * A copy of the item with placeholders applied to its name and lore; null stays null
     */
    public ItemStack applyPlaceholders(ItemStack item, Map<String, String> placeholders) {
        if (item == null) {
            return null;
        }
        // Works on a clone so cached items such as the filler or navigation buttons stay
        // unchanged.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                meta.setDisplayName(applyPlaceholders(meta.getDisplayName(), placeholders));
            }
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String line : meta.getLore()) {
                    lore.add(applyPlaceholders(line, placeholders));
                }
                meta.setLore(lore);
            }
            copy.setItemMeta(meta);
        }
        return copy;
    }

    public NavigationItem getNavigationItem(String key) {
        return navigationItems.get(key);
    }

    public Map<String, NavigationItem> getNavigationItems() {
        return Collections.unmodifiableMap(navigationItems);
    }

    public List<Integer> getFillerSlots() {
        return fillerSlots;
    }

    public ItemStack getFillerItem() {
        return fillerItem;
    }

    /**
     * Plays the sound configured under sounds.&lt;key&gt; unless it is disabled
     */
    public void playSound(Player player, String key) {
        ConfigurationSection sound = config.getConfigurationSection("sounds." + key);
        // A missing sounds.<key> section means no sound, as does enabled: false; enabled defaults
        // to true.
        if (sound == null || !sound.getBoolean("enabled", true)) {
            return;
        }
        try {
            // Sound.valueOf needs the exact enum constant name; volume and pitch default to 1.0.
            player.playSound(player.getLocation(), Sound.valueOf(sound.getString("sound", "UI_BUTTON_CLICK")),
                    (float) sound.getDouble("volume", 1.0), (float) sound.getDouble("pitch", 1.0));
        } catch (IllegalArgumentException e) {
            // An unknown sound name throws IllegalArgumentException, which is logged so the caller
            // carries on silently.
            plugin.getLogger().warning("Unknown sound in " + FILE_NAME + " under sounds." + key + ": " + sound.getString("sound"));
        }
    }

    /**
     * The description under sort-methods.&lt;name&gt;, else the sorter's built-in one
     */
    public String getSortMethodDescription(String methodName) {
        String description = config.getString("sort-methods." + methodName);
        // valueOf throws IllegalArgumentException for a name that is neither configured nor a
        // sorter constant.
        return description != null ? description
                : ImprovedVaultSorter.SortMethod.valueOf(methodName).getDescription();
    }

    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Builds an item from material, display-name and lore, with '&' colour codes translated;
     * placeholders are left for applyPlaceholders
     */
    private static ItemStack createItem(ConfigurationSection section, Material fallback) {
        if (section == null) {
            return new ItemStack(fallback);
        }
        // matchMaterial gives null for an unknown name, and the fallback material is used instead.
        Material material = Material.matchMaterial(section.getString("material", fallback.name()));
        // The amount is at least 1; zero or negative values become 1.
        ItemStack item = new ItemStack(material != null ? material : fallback, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (section.contains("display-name")) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', section.getString("display-name")));
            }
            List<String> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            // Lore is set only when there are lines, so an empty or missing lore key leaves the
            // item's default.
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * One button of the vault screen's navigation row
     */
    public static class NavigationItem {

        private final int slot;
        private final ItemStack item;
        private final ItemStack disabledItem;
        private final boolean enabled;
        private final boolean showOnlyForOwner;
        private final boolean showOnlyIfAccessible;
        private final String permission;

        NavigationItem(ConfigurationSection section) {
            // -1 when the section gives no slot.
            this.slot = section.getInt("slot", -1);
            this.item = createItem(section.getConfigurationSection("item"), Material.STONE);
            // Without a disabled-item section the disabled look is a plain gray pane.
            this.disabledItem = createItem(section.getConfigurationSection("disabled-item"), Material.GRAY_STAINED_GLASS_PANE);
            this.enabled = section.getBoolean("enabled", true);
            this.showOnlyForOwner = section.getBoolean("show-only-for-owner", false);
            this.showOnlyIfAccessible = section.getBoolean("show-only-if-accessible", false);
            this.permission = section.getString("permission", null);
        }

        public int getSlot() {
            return slot;
        }

        public ItemStack getItem() {
            // A clone, so callers can apply placeholders or change meta without altering the
            // cached button.
            return item.clone();
        }

        public ItemStack getDisabledItem() {
            return disabledItem.clone();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isShowOnlyForOwner() {
            return showOnlyForOwner;
        }

        public boolean isShowOnlyIfAccessible() {
            return showOnlyIfAccessible;
        }

        public String getPermission() {
            return permission;
        }
    }
}
