// Stand-in for the Bukkit API (not the real server).
package org.bukkit.potion;

public enum PotionType {
    WATER(null), SWIFTNESS(PotionEffectType.SPEED), HEALING(PotionEffectType.HEAL);

    private final PotionEffectType effect;

    PotionType(PotionEffectType effect) { this.effect = effect; }

    public PotionEffectType getEffectType() { return effect; }
}
