// Stand-in for the Bukkit API (not the real server).
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {}

    /** Removes every handler of the listener. */
    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener); }
}
