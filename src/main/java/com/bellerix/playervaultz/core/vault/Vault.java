package com.bellerix.playervaultz.core.vault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.inventory.ItemStack;

/**
 * Core vault data model for PlayerVaultZ
 * Represents a vault with pages and metadata
 */
public class Vault {
    
    private final UUID owner;
    private final int vaultNumber;
    private final List<VaultPage> pages;
    private final VaultMetadata metadata;
    
    // Change tracking fields
    private final AtomicBoolean isDirty = new AtomicBoolean(false);
    private final AtomicLong lastModified = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong changeCounter = new AtomicLong(0);
    
    /**
     * Create a new vault
     * @param owner The player's UUID
     * @param vaultNumber The vault number
     */
    public Vault(UUID owner, int vaultNumber) {
        // Pages start with page 1 only; later pages are added by getOrCreatePage or setItem.
        this.owner = owner;
        this.vaultNumber = vaultNumber;
        this.pages = new ArrayList<>();
        this.metadata = new VaultMetadata();
        
        // Create first page by default
        this.pages.add(new VaultPage(1));
    }
    
    /**
     * Create vault from existing data (for loading from storage)
     * @param owner The owner's UUID
     * @param vaultNumber The vault number
     * @param pages The vault pages
     * @param metadata The vault metadata
     */
    public Vault(UUID owner, int vaultNumber, List<VaultPage> pages, VaultMetadata metadata) {
        this.owner = owner;
        this.vaultNumber = vaultNumber;
        // The given list is used as is, not copied, so it must be mutable: an empty list gets page
        // 1 added to it, and later page changes write into it. Its order is also kept as given,
        // because only getOrCreatePage sorts.
        this.pages = pages != null ? pages : new ArrayList<>();
        this.metadata = metadata != null ? metadata : new VaultMetadata();
        
        // Ensure at least one page exists
        if (this.pages.isEmpty()) {
            this.pages.add(new VaultPage(1));
        }
    }
    
    /**
     * Get the vault owner's UUID
     * @return The owner's UUID
     */
    public UUID getOwner() {
        return owner;
    }
    
    /**
     * Get the vault number
     * @return The vault number
     */
    public int getVaultNumber() {
        return vaultNumber;
    }
    
    /**
     * Get all vault pages
     * @return List of vault pages
     */
    public List<VaultPage> getPages() {
        // This is the backing list. Changes made through it do not call markDirty.
        return pages;
    }
    
    /**
     * Get vault metadata
     * @return The vault metadata
     */
    public VaultMetadata getMetadata() {
        return metadata;
    }
    
    /**
     * Get a specific page by page number
     * @param pageNumber The page number (1-based)
     * @return The vault page, or null if not found
     */
    public VaultPage getPage(int pageNumber) {
        for (VaultPage page : pages) {
            if (page.getPageNumber() == pageNumber) {
                return page;
            }
        }
        return null;
    }
    
    /**
     * Get or create a page
     * @param pageNumber The page number
     * @return The vault page, creating it if necessary
     */
    public VaultPage getOrCreatePage(int pageNumber) {
        VaultPage page = getPage(pageNumber);
        if (page == null) {
            page = new VaultPage(pageNumber);
            pages.add(page);
            // Sort pages by page number
            pages.sort((p1, p2) -> Integer.compare(p1.getPageNumber(), p2.getPageNumber()));
            markDirty(); // Mark as dirty when creating new page
        }
        return page;
    }
    
    /**
     * Get the maximum page number
     * @return The highest page number, or 1 if no pages exist
     */
    public int getMaxPageNumber() {
        // The fallback 1 only applies if the list was emptied through getPages, because the
        // constructors and removePage always leave at least one page.
        return pages.stream()
                .mapToInt(VaultPage::getPageNumber)
                .max()
                .orElse(1);
    }
    
    /**
     * Check if a page exists
     * @param pageNumber The page number to check
     * @return True if the page exists
     */
    public boolean hasPage(int pageNumber) {
        return getPage(pageNumber) != null;
    }
    
    /**
     * Remove a page from the vault
     * @param pageNumber The page number to remove
     */
    public void removePage(int pageNumber) {
        if (pages.removeIf(page -> page.getPageNumber() == pageNumber)) {
            markDirty(); // Mark as dirty when removing page
        }
        
        // Ensure at least one page exists
        if (pages.isEmpty()) {
            // Removing the last page puts back a fresh, empty page 1.
            pages.add(new VaultPage(1));
            markDirty(); // Mark as dirty when adding default page
        }
    }
    
    /**
     * Remove empty pages (except page 1)
     */
    public void removeEmptyPages() {
        // Page 1 is always kept, even when it is empty.
        if (pages.removeIf(page -> page.getPageNumber() > 1 && page.isEmpty())) {
            markDirty(); // Mark as dirty when removing empty pages
        }
    }
    
    /**
     * Get the total number of items across all pages
     * @return The total item count
     */
    public int getTotalItems() {
        return pages.stream()
                .mapToInt(VaultPage::getItemCount)
                .sum();
    }
    
    /**
     * Check if the vault is completely empty
     * @return True if all pages are empty
     */
    public boolean isEmpty() {
        return pages.stream().allMatch(VaultPage::isEmpty);
    }
    
    /**
     * Get a unique identifier for this vault
     * @return A string identifier combining owner and vault number
     */
    public String getIdentifier() {
        // Same "uuid:number" format as the VaultManager cache keys. For vault 3 the result is the
        // owner UUID followed by ":3". closeVaultIfOpen matches open GUIs by this string.
        return owner.toString() + ":" + vaultNumber;
    }
    
    @Override
    public String toString() {
        return String.format("Vault{owner=%s, vaultNumber=%d, pageCount=%d, totalItems=%d, isDirty=%b}", 
                owner, vaultNumber, pages.size(), getTotalItems(), isDirty.get());
    }
    
    // ===== CHANGE TRACKING METHODS =====
    
    /**
     * Mark this vault as dirty (needs to be saved)
     */
    public void markDirty() {
        // Only the clean-to-dirty change updates the timestamp and counter. Five edits between two
        // saves give one count and the time of the first edit.
        boolean wasClean = !isDirty.getAndSet(true);
        if (wasClean) {
            lastModified.set(System.currentTimeMillis());
            changeCounter.incrementAndGet();
        }
    }
    
    /**
     * Mark this vault as clean (already saved)
     */
    public void markClean() {
        // Only the dirty flag is reset. lastModified and the change count keep their values.
        isDirty.set(false);
    }
    
    /**
     * Check if this vault has unsaved changes
     * @return true if the vault is dirty
     */
    public boolean isDirty() {
        return isDirty.get();
    }
    
    /**
     * Get the timestamp when this vault was last modified
     * @return milliseconds since epoch
     */
    public long getLastModified() {
        return lastModified.get();
    }
    
    /**
     * Get the number of times this vault has been modified
     * @return change count
     */
    public long getChangeCount() {
        return changeCounter.get();
    }
    
    /**
     * Set the content of a specific slot and mark as dirty
     * @param pageNumber The page number
     * @param slot The slot number
     * @param item The item to set (can be null to clear)
     */
    public void setItem(int pageNumber, int slot, ItemStack item) {
        VaultPage page = getOrCreatePage(pageNumber);
        if (page != null) {
            // getOrCreatePage never returns null, so a missing page is created and marked dirty
            // before the slot is set.
            page.setItem(slot, item);
            markDirty(); // Mark dirty when content changes
        }
    }
    
    /**
     * Clear a specific slot and mark as dirty
     * @param pageNumber The page number
     * @param slot The slot number
     */
    public void clearSlot(int pageNumber, int slot) {
        // Unlike setItem, this does not create a page. If the page is missing, nothing happens and
        // the vault stays clean.
        VaultPage page = getPage(pageNumber);
        if (page != null) {
            page.setItem(slot, null);
            markDirty(); // Mark dirty when content changes
        }
    }
    
    /**
     * Clear all content from this vault
     */
    public void clear() {
        for (VaultPage page : pages) {
            page.clear();
        }
        // Marks the vault dirty even when it was already empty.
        markDirty(); // Mark dirty when clearing all content
    }
}
