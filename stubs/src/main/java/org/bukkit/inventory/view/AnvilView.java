// Stand-in for Paper's anvil screen (not the real server): three slots and the text a player types.
package org.bukkit.inventory.view;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class AnvilView extends InventoryView {
    private String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;

    public AnvilView(Player player, String title) {
        super(player, new Inventory(null, 3, title), player.getInventory(), title);
    }

    public String getRenameText() { return renameText; }
    /** What the player has typed into the name field (the console host's "anvil" line). */
    public void setRenameText(String text) { this.renameText = text; }
    public int getRepairCost() { return repairCost; }
    public void setRepairCost(int cost) { this.repairCost = cost; }
    public int getMaximumRepairCost() { return maximumRepairCost; }
    public void setMaximumRepairCost(int cost) { this.maximumRepairCost = cost; }
}
