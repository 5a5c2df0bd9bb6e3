// Stand-in for the server console (not the real server): has every permission, prints what it is sent.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) { this.server = server; }

    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[console] " + plain);
    }

    public void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacySection().serialize(message)); }

    /** Every message this sender was sent, colour codes removed. */
    public List<String> getMessages() { return messages; }

    public String getName() { return "CONSOLE"; }
    public boolean hasPermission(String permission) { return true; }
    public boolean isOp() { return true; }
    public Server getServer() { return server; }
}
