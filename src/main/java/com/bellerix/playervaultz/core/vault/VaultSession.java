package com.bellerix.playervaultz.core.vault;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player's open view of one vault
 */
public class VaultSession {

    private final UUID playerId;
    private final UUID owner;
    private final int vaultNumber;
    private int currentPage;
    private Instant lastActivity = Instant.now();

    public VaultSession(Player viewer, UUID owner, int vaultNumber, int page) {
        this.playerId = viewer.getUniqueId();
        this.owner = owner;
        this.vaultNumber = vaultNumber;
        this.currentPage = page;
    }

    /**
     * One identifier per viewer and vault, whatever page is shown
     */
    public String getSessionIdentifier() {
        return playerId + ":" + owner + ":" + vaultNumber;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * True when the viewer owns the vault
     */
    public boolean isOwner() {
        return playerId.equals(owner);
    }

    public Instant getLastActivity() {
        return lastActivity;
    }

    public void updateActivity() {
        lastActivity = Instant.now();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
