// Stand-in for the Bukkit API (not the real server).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    Server getServer();
}
