/*
 * Decides whether an item may be stored in a vault, using rules read from the plugin's config.
 * reload() rebuilds every rule set from the config, and the constructor calls it, so the rules are
 * ready before the first check. isBlacklisted tests an item in a fixed order: disabled or empty
 * item, admin bypass, material, display name, lore substrings, then persistent-data keys. It
 * returns true on the first rule that matches. The denied message is colour-translated once at
 * load and reused by sendDeniedMessage.
 */
package com.bellerix.playervaultz.util;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class BlacklistManager {

    private final PlayerVaultZ plugin;
    /**
     * When false, isBlacklisted allows every item.
     */
    private boolean enabled;
    private Set<Material> blacklistedMaterials;
    private Set<String> blacklistedNames;
    /**
     * Each entry is matched as a substring of a lore line, not as a whole line.
     */
    private List<String> blacklistedLore;
    /**
     * Raw key strings, parsed to NamespacedKeys on each check rather than at load.
     */
    private List<String> blacklistedNBT;
    private String deniedMessage;
    /**
     * When true, players with playervaultz.blacklist.bypass skip every check.
     */
    private boolean adminBypass;

    public BlacklistManager(PlayerVaultZ plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Call again after the config changes; each collection is replaced, so entries removed from
     * the config stop applying.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("blacklist.enabled", true);
        this.adminBypass = plugin.getConfig().getBoolean("blacklist.admin-bypass", true);
        // Converts '&' codes to section-sign codes, so "&c..." shows in red when sent.
        this.deniedMessage = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("blacklist.message", "&cThis item cannot be stored in vaults!"));

        // Load blacklisted materials
        this.blacklistedMaterials = new HashSet<>();
        // Names are upper-cased before lookup, so "diamond_sword" resolves to DIAMOND_SWORD.
        for (String materialName : plugin.getConfig().getStringList("blacklist.materials")) {
            try {
                Material material = Material.valueOf(materialName.toUpperCase());
                blacklistedMaterials.add(material);
            } catch (IllegalArgumentException e) {
                // A bad entry is logged and skipped, and the remaining entries still load.
                plugin.getLogger().warning("Invalid material in blacklist: " + materialName);
            }
        }

        // Load blacklisted names
        this.blacklistedNames = new HashSet<>();
        for (String name : plugin.getConfig().getStringList("blacklist.custom-names")) {
            // Translated so they can match exactly against section-coded display names.
            blacklistedNames.add(ChatColor.translateAlternateColorCodes('&', name));
        }

        // Load blacklisted lore
        this.blacklistedLore = plugin.getConfig().getStringList("blacklist.lore-contains");
        // Translated in place so substring checks compare section codes with section codes.
        for (int i = 0; i < blacklistedLore.size(); i++) {
            blacklistedLore.set(i, ChatColor.translateAlternateColorCodes('&', blacklistedLore.get(i)));
        }

        // Load blacklisted NBT
        this.blacklistedNBT = plugin.getConfig().getStringList("blacklist.nbt-tags");
    }

    /**
     * Returns false for a disabled blacklist, a null item or AIR.
     */
    public boolean isBlacklisted(ItemStack item, Player player) {
        if (!enabled || item == null || item.getType() == Material.AIR) {
            return false;
        }

        // Check admin bypass
        if (adminBypass && player != null && player.hasPermission("playervaultz.blacklist.bypass")) {
            return false;
        }

        // Check material blacklist
        if (blacklistedMaterials.contains(item.getType())) {
            return true;
        }

        ItemMeta meta = item.getItemMeta();
        // Without meta, only the material check applies.
        if (meta == null) {
            return false;
        }

        // Check custom names
        if (meta.hasDisplayName()) {
            // Name matching is exact and case-sensitive, and a match in either the legacy or the
            // Adventure-serialized form counts.
            String displayName = meta.getDisplayName();

            // Check legacy string
            if (blacklistedNames.contains(displayName)) {
                return true;
            }

            // Check Adventure API name if available
            Component nameComponent = meta.displayName();
            if (nameComponent != null) {
                String adventureName = LegacyComponentSerializer.legacySection().serialize(nameComponent);
                if (blacklistedNames.contains(adventureName)) {
                    return true;
                }
            }
        }

        // Check lore
        if (meta.hasLore()) {
            // Check legacy lore
            List<String> lore = meta.getLore();
            if (lore != null) {
                for (String line : lore) {
                    for (String blacklistedText : blacklistedLore) {
                        // Substring match: the entry "Soulbound" matches the lore line
                        // "§7Soulbound I".
                        if (line.contains(blacklistedText)) {
                            return true;
                        }
                    }
                }
            }

            // Check Adventure API lore if available
            List<Component> adventureLore = meta.lore();
            if (adventureLore != null) {
                for (Component line : adventureLore) {
                    String lineText = LegacyComponentSerializer.legacySection().serialize(line);
                    for (String blacklistedText : blacklistedLore) {
                        if (lineText.contains(blacklistedText)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Check NBT tags
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Only the presence of the key counts; its value is ignored. Each entry is tried as parsed
        // by NamespacedKey.fromString and, when it names no namespace, under this plugin's.
        for (String tagName : blacklistedNBT) {
            NamespacedKey key = NamespacedKey.fromString(tagName);
            if (key != null && container.has(key)) {
                return true;
            }

            // Try with plugin namespace
            if (tagName.contains(":")) continue;
            // With no colon, an entry such as "locked" is looked up first under the minecraft
            // namespace and then under this plugin's namespace.
            key = new NamespacedKey(plugin, tagName);
            if (container.has(key)) {
                return true;
            }
        }

        return false;
    }

    public void sendDeniedMessage(Player player) {
        // The player must be non-null.
        player.sendMessage(deniedMessage);
    }

    public String getDeniedMessage() {
        return deniedMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
