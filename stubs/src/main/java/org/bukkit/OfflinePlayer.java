// Stand-in for the Bukkit API (not the real server).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean hasPlayedBefore();
    boolean isOnline();
    boolean isOp();
    Player getPlayer();
}
