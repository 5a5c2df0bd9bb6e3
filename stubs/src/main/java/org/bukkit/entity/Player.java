// Stand-in for a connected player (not the real server): name, offline-mode UUID, op flag and
// explicitly set permissions; what the player is sent or hears is printed and kept.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    public Player(Server server, String name, UUID id, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = playedBefore;
    }

    public String getName() { return name; }
    public String getDisplayName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOnline() { return server.getPlayer(id) == this; }
    public Player getPlayer() { return this; }
    public Server getServer() { return server; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * A fixed location in world "world" at 0, 64, 0 for every player, where Bukkit gives the
     * player's real position.
     */
    public Location getLocation() { return new Location("world", 0, 64, 0); }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    /** Explicit value, else the registered permission's default, else op. */
    public boolean hasPermission(String node) {
        // Only the exact node is looked up, so unlike Bukkit a value set on a parent permission
        // grants none of its children.
        Boolean explicit = permissions.get(node.toLowerCase());
        if (explicit != null) return explicit;
        Permission registered = server.getPluginManager().getPermission(node);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        print("<- " + plain);
    }

    public void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacySection().serialize(message)); }

    /** Every message this player was sent, colour codes removed. */
    public List<String> getMessages() { return messages; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("hears " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    /** Nothing to resend: the host shows the inventory on request. */
    public void updateInventory() {}

    /**
     * A click on a raw slot of the open screen. When no handler cancels it, it does what the game
     * does: LEFT picks up, places, merges or swaps with the cursor; RIGHT picks up half or places
     * one; SHIFT_LEFT moves the stack to the other inventory; NUMBER_KEY swaps the slot with the
     * hotbar slot of that button, SWAP_OFFHAND with the off hand.
     */
    public void click(int rawSlot, ClickType click) { click(rawSlot, click, -1); }

    public void click(int rawSlot, ClickType click, int hotbarButton) {
        InventoryView view = getOpenInventory();
        if (view == null) throw new IllegalStateException(name + " has no open screen");
        if (getServer().getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, click, hotbarButton)).isCancelled()) {
            print("click on slot " + rawSlot + " was cancelled");
            return;
        }
        Inventory inv = view.getInventory(rawSlot);
        if (inv == null) return;
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = getItemOnCursor();
        if (click.isShiftClick()) {
            if (current == null) return;
            Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            ItemStack left = other.addItem(current.clone()).get(0);
            inv.setItem(slot, left);
        } else if (click == ClickType.NUMBER_KEY || click == ClickType.SWAP_OFFHAND) {
            ItemStack held = click == ClickType.NUMBER_KEY ? getInventory().getItem(hotbarButton) : getInventory().getItemInOffHand();
            if (click == ClickType.NUMBER_KEY) getInventory().setItem(hotbarButton, current);
            else getInventory().setItemInOffHand(current);
            inv.setItem(slot, held);
        } else if (cursor == null && current != null) {
            int take = click == ClickType.RIGHT ? (current.getAmount() + 1) / 2 : current.getAmount();
            setItemOnCursor(withAmount(current, take));
            inv.setItem(slot, withAmount(current, current.getAmount() - take));
        } else if (cursor != null && (current == null || current.isSimilar(cursor))) {
            int have = current == null ? 0 : current.getAmount();
            int put = Math.min(click == ClickType.RIGHT ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            inv.setItem(slot, withAmount(cursor, have + put));
            setItemOnCursor(withAmount(cursor, cursor.getAmount() - put));
        } else if (cursor != null) {
            inv.setItem(slot, cursor);
            setItemOnCursor(current);
        }
    }

    /** The cursor's stack spread evenly over the raw slots (a left-button drag). */
    public void drag(int... rawSlots) {
        InventoryView view = getOpenInventory();
        ItemStack cursor = getItemOnCursor();
        if (view == null || cursor == null || rawSlots.length == 0) return;
        int each = Math.max(1, cursor.getAmount() / rawSlots.length);
        Map<Integer, ItemStack> newItems = new java.util.LinkedHashMap<>();
        int used = 0;
        for (int raw : rawSlots) {
            ItemStack current = view.getItem(raw);
            if (used + each > cursor.getAmount() || (current != null && !current.isSimilar(cursor))) continue;
            newItems.put(raw, withAmount(cursor, each + (current == null ? 0 : current.getAmount())));
            used += each;
        }
        ItemStack newCursor = withAmount(cursor, cursor.getAmount() - used);
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), newItems);
        if (getServer().getPluginManager().callEvent(event).isCancelled()) {
            print("drag was cancelled");
            return;
        }
        newItems.forEach(view::setItem);
        setItemOnCursor(newCursor);
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    public void print(String text) { System.out.println("[" + name + "] " + text); }

    @Override
    public String toString() { return "Player{" + name + "}"; }
}
