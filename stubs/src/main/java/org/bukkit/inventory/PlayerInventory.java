// Stand-in for the Bukkit API (not the real server): a player's 36 slots, hotbar 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player player) {
        super(player::getInventory, 36, "Inventory");
    }
}
