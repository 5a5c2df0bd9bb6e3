// Stand-in for the Bukkit API (not the real server): a player's 36 slots, hotbar 0-8, and the off hand.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory(Player player) {
        super(player::getInventory, 36, "Inventory");
    }

    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInOffHand(ItemStack item) { offHand = item; }
}
