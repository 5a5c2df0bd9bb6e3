// Stand-in for the Bukkit API (not the real server): the cursor's stack spread over raw slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor;
    private final ItemStack newCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    /**
     * The returned set is a live view of the map's keys, so removing from it drops the slot,
     * whereas Bukkit's set is unmodifiable.
     */
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
    public ItemStack getOldCursor() { return oldCursor; }
    public ItemStack getCursor() { return newCursor; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
