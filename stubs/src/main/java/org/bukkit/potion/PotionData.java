// Stand-in for the Bukkit API (not the real server).
package org.bukkit.potion;

import java.io.Serializable;

public record PotionData(PotionType getType) implements Serializable {}
