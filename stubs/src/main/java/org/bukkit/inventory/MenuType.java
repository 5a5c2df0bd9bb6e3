// Stand-in for Paper's MenuType (not the real server): only the anvil, whose view is created for a player.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.view.AnvilView;

public final class MenuType {
    public static final MenuType ANVIL = new MenuType();

    private MenuType() {}

    public InventoryView create(HumanEntity player, Component title) {
        return new AnvilView((Player) player, LegacyComponentSerializer.legacySection().serialize(title));
    }
}
