// Stand-in for the Bukkit API (not the real server).
package org.bukkit.potion;

import java.io.Serializable;

public record PotionEffectType(String getName) implements Serializable {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType HEAL = new PotionEffectType("HEAL");
}
