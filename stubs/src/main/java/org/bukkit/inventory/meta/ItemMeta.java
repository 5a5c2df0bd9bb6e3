// Stand-in for the Bukkit API (not the real server); ItemMetaImpl implements it.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Bukkit's ItemMeta also extends ConfigurationSerializable and PersistentDataHolder, while this
 * one extends only Cloneable.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    Set<ItemFlag> getItemFlags();
    boolean hasItemFlag(ItemFlag flag);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
