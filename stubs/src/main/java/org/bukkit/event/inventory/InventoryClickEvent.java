// Stand-in for the Bukkit API (not the real server): a click on a raw slot of the open screen.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public ClickType getClick() { return click; }
    /** The hotbar slot (0-8) of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() { return hotbarButton; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    public ItemStack getCursor() { return view.getCursor(); }
    public boolean isCancelled() { return cancelled; }
    /**
     * Only the flag is stored in this stub; Bukkit also sets the event result to deny when
     * cancelling.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
