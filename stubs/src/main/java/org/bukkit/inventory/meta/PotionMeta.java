// Stand-in for the Bukkit API (not the real server).
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionData;

public interface PotionMeta extends ItemMeta {
    PotionData getBasePotionData();
    void setBasePotionData(PotionData data);
}
