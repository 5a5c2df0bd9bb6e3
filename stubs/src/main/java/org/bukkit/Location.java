// Stand-in for the Bukkit API (not the real server): a position, used only as a sound's origin.
package org.bukkit;

public record Location(String world, double x, double y, double z) {}
