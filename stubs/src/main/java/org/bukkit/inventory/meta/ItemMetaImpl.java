// Stand-in for the server's item meta (not the real server): name and lore kept as legacy text,
// enchantments, flags, custom model data and persistent data; skulls, potions and enchanted books
// get their own kinds.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionData;

public class ItemMetaImpl implements ItemMeta, Serializable {
    private static final long serialVersionUID = 1L;
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private String displayName;
    private ArrayList<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer data = new PersistentDataContainer();

    /**
     * Only these materials get a specific kind and every other one gets plain meta, whereas the
     * server gives many more materials their own meta type, splash and lingering potions among
     * them.
     */
    public static ItemMetaImpl forType(Material type) {
        return switch (type) {
            case PLAYER_HEAD, SKELETON_SKULL -> new Skull();
            case POTION -> new Potion();
            case ENCHANTED_BOOK -> new Book();
            default -> new ItemMetaImpl();
        };
    }

    /** True when nothing is set: equal to a fresh meta of the same kind. */
    public boolean isEmpty() {
        try {
            return equals(getClass().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public Component displayName() { return displayName == null ? null : LEGACY.deserialize(displayName); }
    /**
     * The name is kept as legacy text, so only colours and format codes survive, and a Component's
     * hover and click events are lost on the way back, whereas Paper keeps the component itself.
     */
    public void displayName(Component name) { displayName = name == null ? null : LEGACY.serialize(name); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public List<Component> lore() { return lore == null ? null : lore.stream().map(l -> (Component) LEGACY.deserialize(l)).toList(); }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(LEGACY::serialize).toList());
    }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction flag is ignored and any level is stored, whereas Bukkit
        // refuses a level outside the enchantment's range unless the flag is true.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer value) { customModelData = value; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, customModelData); }

    @Override
    public String toString() {
        return "meta{" + (displayName != null ? "name=" + displayName : "") + (hasLore() ? " lore=" + lore : "")
                + (hasEnchants() ? " enchants=" + enchants : "") + "}";
    }

    public static class Skull extends ItemMetaImpl implements SkullMeta {}

    public static class Potion extends ItemMetaImpl implements PotionMeta {
        private PotionData base;

        public PotionData getBasePotionData() { return base; }
        public void setBasePotionData(PotionData data) { base = data; }

        @Override
        public boolean equals(Object o) { return super.equals(o) && Objects.equals(base, ((Potion) o).base); }
    }

    public static class Book extends ItemMetaImpl implements EnchantmentStorageMeta {
        private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

        public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            // The flag is ignored here too.
            return !Objects.equals(stored.put(enchantment, level), level);
        }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }

        @Override
        public boolean equals(Object o) { return super.equals(o) && stored.equals(((Book) o).stored); }
    }
}
