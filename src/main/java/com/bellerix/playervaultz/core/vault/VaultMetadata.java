/*
 * Keeps per-vault bookkeeping: creation, last-open and last-change times, an open counter with the
 * last opener's name, a free-form custom data map, the last save time, and an optional icon and
 * display name. markAsOpened and markAsModified stamp the current instant, while the setters and
 * the six-argument constructor let stored values be put back after loading. lastSaved, customIcon
 * and customName are not taken by either constructor, so they start as null until set.
 */
package com.bellerix.playervaultz.core.vault;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Access and display metadata of a vault
 */
public class VaultMetadata {

    private final Instant createdAt;
    private Instant lastOpened;
    private Instant lastModified;
    private int timesOpened;
    private String lastOpenedBy;
    /**
     * Handed out live by getCustomData, so callers' writes change this metadata; it is never null
     * because the constructor swaps a null argument for an empty HashMap.
     */
    private final Map<String, Object> customData;
    private Instant lastSaved;
    private Material customIcon;
    private String customName;

    /**
     * Metadata of a new vault: created, last opened and last modified now
     */
    public VaultMetadata() {
        // Each Instant.now() call is separate, so the three times may differ slightly; the counter
        // starts at zero and no opener is recorded.
        this(Instant.now(), Instant.now(), Instant.now(), 0, null, new HashMap<>());
    }

    public VaultMetadata(Instant createdAt, Instant lastOpened, Instant lastModified, int timesOpened,
                         String lastOpenedBy, Map<String, Object> customData) {
        this.createdAt = createdAt;
        this.lastOpened = lastOpened;
        this.lastModified = lastModified;
        this.timesOpened = timesOpened;
        this.lastOpenedBy = lastOpenedBy;
        this.customData = customData != null ? customData : new HashMap<>();
    }

    /**
     * Record an opening of the vault
     * @param playerName The player who opened it
     */
    public void markAsOpened(String playerName) {
        // Stamps time, counter and opener together, so the three always describe the same opening.
        lastOpened = Instant.now();
        timesOpened++;
        lastOpenedBy = playerName;
    }

    public void markAsModified() {
        lastModified = Instant.now();
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastOpened() {
        return lastOpened;
    }

    /**
     * Last opening time in epoch milliseconds
     */
    public long getLastAccessed() {
        // The six-argument constructor accepts a null lastOpened, and then this throws
        // NullPointerException.
        return lastOpened.toEpochMilli();
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public int getTimesOpened() {
        return timesOpened;
    }

    public String getLastOpenedBy() {
        return lastOpenedBy;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /**
     * Null until the vault has been saved
     */
    public Instant getLastSaved() {
        return lastSaved;
    }

    public void setLastSaved(Instant lastSaved) {
        this.lastSaved = lastSaved;
    }

    public Material getCustomIcon() {
        return customIcon;
    }

    public void setCustomIcon(Material customIcon) {
        this.customIcon = customIcon;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
