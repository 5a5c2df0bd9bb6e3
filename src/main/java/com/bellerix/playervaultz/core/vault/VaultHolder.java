package com.bellerix.playervaultz.core.vault;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder for PlayerVaultZ vaults
 */
public class VaultHolder implements InventoryHolder {
    
    private final Vault vault;
    private final VaultSession session;
    /**
     * Fixed for the life of the holder, so showing another page needs a new holder.
     */
    private final int currentPage;
    private Inventory inventory;
    
    /**
     * Create a vault holder
     * @param vault The vault this holder represents
     * @param session The session managing this vault
     * @param currentPage The current page being displayed
     */
    public VaultHolder(Vault vault, VaultSession session, int currentPage) {
        this.vault = vault;
        this.session = session;
        this.currentPage = currentPage;
    }
    
    @Override
    public Inventory getInventory() {
        // Returns null until setInventory has been called.
        return inventory;
    }
    
    /**
     * Set the inventory reference
     * @param inventory The inventory that belongs to this holder
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    
    /**
     * Get the vault this holder represents
     * @return The vault
     */
    public Vault getVault() {
        return vault;
    }
    
    /**
     * Get the vault session
     * @return The session
     */
    public VaultSession getSession() {
        return session;
    }
    
    /**
     * Get the current page number
     * @return The current page
     */
    public int getCurrentPage() {
        return currentPage;
    }
    
    /**
     * Check if an inventory holder is our vault holder
     * @param holder The holder to check
     * @return True if it's our vault holder
     */
    public static boolean isVaultInventory(InventoryHolder holder) {
        // A null holder gives false.
        return holder instanceof VaultHolder;
    }
    
    /**
     * Get vault holder from inventory holder
     * @param holder The holder to check
     * @return The vault holder, or null if not a vault holder
     */
    public static VaultHolder fromInventoryHolder(InventoryHolder holder) {
        // A null or foreign holder gives null.
        return holder instanceof VaultHolder vaultHolder ? vaultHolder : null;
    }
    
    @Override
    public String toString() {
        // Needs a non-null vault and session.
        return String.format("VaultHolder{vault=%s, page=%d, session=%s}", 
                vault.getIdentifier(), currentPage, session.getSessionIdentifier());
    }
}
