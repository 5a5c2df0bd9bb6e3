/*
 * Builds an immutable audit record of one vault action. The constructor stamps a random ID, the
 * current time and thread, snapshots the item into ItemData, and then computes a checksum from the
 * fields already set, so the checksum must stay the last assignment. The record can be written as
 * a readable summary or as a CSV row whose columns follow getCsvHeader. Transactions are equal
 * only by ID, while ItemData is equal by material, amount, durability and its stored hash.
 */
package com.bellerix.playervaultz.security;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents a single vault transaction for audit trail purposes
 * Captures all necessary information for security and compliance
 */
public class VaultTransaction {
    
    private final UUID transactionId;
    private final UUID playerId;
    private final UUID vaultOwner;
    private final int vaultNumber;
    private final TransactionType type;
    private final ItemData itemData;
    private final Instant timestamp;
    /**
     * A fixed string, not read from the server.
     */
    private final String serverName;
    private final long threadId;
    /**
     * Always "unknown" here, since the constructor has no player or connection to read an address
     * from.
     */
    private final String playerIP;
    private final String checksum;
    
    /**
     * Creates a new vault transaction
     */
    public VaultTransaction(UUID playerId, UUID vaultOwner, int vaultNumber, 
                           TransactionType type, ItemStack item) {
        // The random ID is the only field used in equals and hashCode, so two records with
        // identical content still differ.
        this.transactionId = UUID.randomUUID();
        this.playerId = playerId;
        this.vaultOwner = vaultOwner;
        this.vaultNumber = vaultNumber;
        this.type = type;
        // A null item gives null itemData rather than an AIR snapshot, so the getters, summary and
        // CSV output must handle null.
        this.itemData = item != null ? new ItemData(item) : null;
        // The timestamp is part of the checksum, so it must be assigned before generateChecksum
        // runs.
        this.timestamp = Instant.now();
        this.serverName = "PlayerVaultZ";
        this.threadId = Thread.currentThread().getId();
        this.playerIP = "unknown";
        
        // Generate checksum for integrity verification
        this.checksum = generateChecksum();
    }
    
    /**
     * Generates a checksum for transaction integrity verification
     */
    private String generateChecksum() {
        // playerId, vaultOwner and type are dereferenced here, so a null for any of them makes the
        // constructor throw NullPointerException; serverName, threadId and playerIP are not
        // covered. The result is String.hashCode of the joined text as a decimal int, which may be
        // negative, and it depends on ItemData.toString, so changing that format changes every
        // checksum.
        String data = String.join("|",
            transactionId.toString(),
            playerId.toString(),
            vaultOwner.toString(),
            String.valueOf(vaultNumber),
            type.toString(),
            itemData != null ? itemData.toString() : "null",
            timestamp.toString()
        );
        
        // Simple checksum using hashCode
        return String.valueOf(data.hashCode());
    }
    
    // === GETTERS ===
    
    public UUID getTransactionId() { return transactionId; }
    public UUID getPlayerId() { return playerId; }
    public UUID getVaultOwner() { return vaultOwner; }
    public int getVaultNumber() { return vaultNumber; }
    public TransactionType getType() { return type; }
    public ItemData getItemData() { return itemData; }
    public Instant getTimestamp() { return timestamp; }
    public String getServerName() { return serverName; }
    public long getThreadId() { return threadId; }
    public String getPlayerIP() { return playerIP; }
    public String getChecksum() { return checksum; }
    
    /**
     * Transaction types
     */
    public enum TransactionType {
        /**
         * The security manager creates only ITEM_DEPOSIT and ITEM_WITHDRAWAL records; the
         * description is what getSummary prints first.
         */
        VAULT_OPENED("Player opened vault"),                       
        VAULT_CLOSED("Player closed vault"),                        
        ITEM_DEPOSIT("Item deposited into vault"),                  
        ITEM_WITHDRAWAL("Item withdrawn from vault"),               
        ITEM_MOVED("Item moved within vault"),                      
        VAULT_CLEARED("Vault contents cleared"),                    
        ADMIN_ACCESS("Admin accessed vault"),                       
        BACKUP_CREATED("Vault backup created"),                     
        BACKUP_RESTORED("Vault restored from backup"),              
        SECURITY_VIOLATION("Security violation detected");          
        
        private final String description;
        
        TransactionType(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Container for essential item information
     */
    public static class ItemData {
        private final String material;
        private final int amount;
        private final short durability;
        private final String displayName;
        private final String[] lore;
        private final String enchantments;
        /**
         * Holds the hash of the item's toString text, not the raw NBT data, and is compared in
         * equals.
         */
        private final String nbtHash; // Simplified NBT data reference
        
        public ItemData(ItemStack item) {
            // A null item becomes an AIR snapshot with amount 0, although the transaction
            // constructor never passes null here.
            if (item == null) {
                this.material = "AIR";
                this.amount = 0;
                this.durability = 0;
                this.displayName = null;
                this.lore = null;
                this.enchantments = null;
                this.nbtHash = null;
                return;
            }
            
            // Stores the material's enum name, so getEstimatedValue can match names such as
            // "DIAMOND".
            this.material = item.getType().toString();
            this.amount = item.getAmount();
            this.durability = item.getDurability();
            
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                this.displayName = meta.hasDisplayName() ? meta.getDisplayName() : null;
                // Copies the lore list into a new array at snapshot time.
                this.lore = meta.hasLore() ? meta.getLore().toArray(new String[0]) : null;
                // Enchantments are kept only as the map's toString text; getEstimatedValue uses
                // just whether that text is present and non-empty.
                this.enchantments = meta.hasEnchants() ? 
                    meta.getEnchants().toString() : null;
            } else {
                this.displayName = null;
                this.lore = null;
                this.enchantments = null;
            }
            
            // Simplified NBT hash for integrity checking - use item's string representation
            this.nbtHash = String.valueOf(item.toString().hashCode());
        }
        
        public String getMaterial() { return material; }
        public int getAmount() { return amount; }
        public short getDurability() { return durability; }
        public String getDisplayName() { return displayName; }
        public String[] getLore() { return lore; }
        public String getEnchantments() { return enchantments; }
        public String getNbtHash() { return nbtHash; }
        
        /**
         * Calculates the estimated value of this item
         */
        public double getEstimatedValue() {
            // Simple value calculation based on material type
            double baseValue = switch (material) {
                // The value is base price times amount, then times 1.5 if enchanted and 1.2 if
                // named; for example 3 enchanted, named diamonds give 100 * 3 * 1.5 * 1.2 = 540.
                case "DIAMOND" -> 100.0;
                case "EMERALD" -> 80.0;
                case "GOLD_INGOT" -> 50.0;
                case "IRON_INGOT" -> 20.0;
                case "NETHERITE_INGOT" -> 500.0;
                case "NETHERITE_SCRAP" -> 200.0;
                // Any unlisted material, including AIR, is valued at 1.0 per item.
                default -> 1.0;
            };
            
            // Multiply by stack size
            double totalValue = baseValue * amount;
            
            // Add bonus for enchantments
            if (enchantments != null && !enchantments.isEmpty()) {
                totalValue *= 1.5;
            }
            
            // Add bonus for custom names
            if (displayName != null) {
                totalValue *= 1.2;
            }
            
            return totalValue;
        }
        
        @Override
        public String toString() {
            // Yields text such as "3x DIAMOND (Sword)", with the name part left out when there is
            // no display name.
            return String.format("%dx %s%s", 
                amount, 
                material,
                displayName != null ? " (" + displayName + ")" : ""
            );
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Display name, lore and enchantments are not compared directly; two snapshots match
            // if material, amount, durability and stored hash match.
            if (!(o instanceof ItemData itemData)) return false;
            
            return amount == itemData.amount &&
                   durability == itemData.durability &&
                   Objects.equals(material, itemData.material) &&
                   Objects.equals(nbtHash, itemData.nbtHash);
        }
        
        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal snapshots hash alike.
            return Objects.hash(material, amount, durability, nbtHash);
        }
    }
    
    /**
     * Checks if this transaction represents a high-value activity
     */
    public boolean isHighValueTransaction() {
        // The limit is strict: 1 diamond (100.0) is not high value, 2 diamonds (200.0) are.
        return itemData != null && itemData.getEstimatedValue() > 100.0;
    }
    
    /**
     * Checks if this transaction has suspicious timing characteristics
     */
    public boolean hasSuspiciousTiming() {
        // Timing analysis is not implemented; always reports no suspicion
        return false;
    }
    
    /**
     * Gets a summary of this transaction for logging
     */
    public String getSummary() {
        // Starts from the type description, so the summary reads as plain text, for example "Item
        // deposited into vault | Player: ...".
        StringBuilder sb = new StringBuilder();
        sb.append(type.getDescription());
        sb.append(" | Player: ").append(playerId);
        sb.append(" | Vault: ").append(vaultOwner).append("#").append(vaultNumber);
        
        // The item part is left out when no item was captured.
        if (itemData != null) {
            sb.append(" | Item: ").append(itemData.toString());
        }
        
        sb.append(" | Time: ").append(timestamp);
        return sb.toString();
    }
    
    /**
     * Converts to CSV format for audit log storage
     */
    public String toCsv() {
        // Column order must stay in step with getCsvHeader; with no item, the Material and Amount
        // columns read "null" and "0".
        return String.join(",",
            transactionId.toString(),
            timestamp.toString(),
            type.toString(),
            playerId.toString(),
            vaultOwner.toString(),
            String.valueOf(vaultNumber),
            itemData != null ? itemData.getMaterial() : "null",
            itemData != null ? String.valueOf(itemData.getAmount()) : "0",
            checksum
        );
    }
    
    /**
     * CSV header for transaction logs
     */
    public static String getCsvHeader() {
        return "TransactionID,Timestamp,Type,PlayerID,VaultOwner,VaultNumber,Material,Amount,Checksum";
    }
    
    @Override
    public String toString() {
        // Uses the same text as getSummary, so logging the object directly gives the summary line.
        return getSummary();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VaultTransaction that)) return false;
        
        // Compares only the transaction ID, which comes from UUID.randomUUID for each new record.
        return Objects.equals(transactionId, that.transactionId);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(transactionId);
    }
}
