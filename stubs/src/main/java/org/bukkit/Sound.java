// Stand-in for the Bukkit API (not the real server): sound names; playing one only prints it.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_CLOSE, BLOCK_CHEST_OPEN, BLOCK_NOTE_BLOCK_CHIME, BLOCK_NOTE_BLOCK_PLING, ENTITY_ITEM_PICKUP,
    ENTITY_VILLAGER_NO, ENTITY_EXPERIENCE_ORB_PICKUP, UI_BUTTON_CLICK, UI_TOAST_CHALLENGE_COMPLETE
}
