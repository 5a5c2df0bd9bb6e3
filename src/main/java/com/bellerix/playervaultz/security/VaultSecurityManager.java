/*
 * Gates vault access, item deposits and item withdrawals behind an on/off switch, a rate limiter
 * and an item validator, and reports results through an audit logger. The constructor builds the
 * config and audit logger first, then initializeSecurityComponents reads the enabled flag and
 * level from the config settings and builds the validator and rate limiter; reloadConfig repeats
 * that step after reloading the config. Each check returns allow at once when security is off;
 * otherwise it denies on the first failing check and logs a violation, or it records the action
 * and allows it. Per-player levels sit in a concurrent map that falls back to the server-wide
 * level, and shutdown flushes the audit logger.
 */
package com.bellerix.playervaultz.security;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Master security manager for all vault security operations
 * Coordinates all security components and provides high-level security API
 */
public class VaultSecurityManager {
    
    private final PlayerVaultZ plugin;
    private final Logger logger;
    
    // Security components
    private final SecurityConfig config;
    /**
     * Created once in the constructor and never replaced, unlike the validator and rate limiter,
     * which initializeSecurityComponents rebuilds on every reload.
     */
    private final AuditLogger auditLogger;
    /**
     * Not final because each reload assigns a new instance; it stays null only if the first
     * construction throws, and the check methods skip a null component.
     */
    private ItemValidator itemValidator;
    private RateLimiter rateLimiter;
    
    // Security state
    private volatile boolean securityEnabled = true;
    /**
     * Volatile so a level set on one thread is seen by checks on others; BALANCED only holds until
     * initializeSecurityComponents copies the configured level over it, so the constructor's log
     * line reports the configured value.
     */
    private volatile SecurityLevel securityLevel = SecurityLevel.BALANCED;
    /**
     * Overrides per player; this map is never cleared by reloadConfig and is not written to the
     * config.
     */
    private final Map<UUID, SecurityLevel> playerSecurityLevels = new ConcurrentHashMap<>();
    
    /**
     * The config must exist before initializeSecurityComponents runs, because that method reads
     * its settings.
     */
    public VaultSecurityManager(PlayerVaultZ plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        
        // Initialize security components
        this.config = new SecurityConfig(plugin);
        this.auditLogger = new AuditLogger(plugin);
        
        // Initialize components based on configuration
        initializeSecurityComponents();
        
        logger.info("VaultSecurityManager initialized with " + securityLevel + " security level");
    }
    
    /**
     * Initialize security components based on configuration
     */
    private void initializeSecurityComponents() {
        // State and level come from security.yml (security.enabled, security.level)
        this.securityEnabled = config.getSettings().securityEnabled;
        this.securityLevel = config.getSettings().securityLevel;
        // If the validator builds but the rate limiter throws, the new validator stays and the
        // limiter keeps its previous instance, or null on first start.
        try {
            // Initialize item validator
            this.itemValidator = new ItemValidator(config.getSettings());
            logger.info("✓ Item validation system loaded");
            
            // Initialize rate limiter
            this.rateLimiter = new RateLimiter(config.getSettings());
            logger.info("✓ Rate limiting system loaded");
            
        } catch (Exception e) {
            logger.severe("Failed to initialize security components: " + e.getMessage());
            // With security off, every check method returns allow without validating, rate
            // limiting or auditing.
            this.securityEnabled = false;
        }
    }
    
    /**
     * Check if a player can access a vault
     */
    public CompletableFuture<SecurityResult> checkVaultAccess(Player player, UUID vaultOwner, int vaultNumber) {
        // Returns before any audit logging, so disabled-mode access leaves no audit entry.
        if (!securityEnabled) {
            return CompletableFuture.completedFuture(SecurityResult.allow("Security disabled"));
        }
        
        // Check rate limiting
        if (rateLimiter != null && !rateLimiter.allowVaultAccess(player.getUniqueId())) {
            // A rate-limited request is logged as a violation only; the normal access entry is
            // written only when the limiter allows the request.
            auditLogger.logSecurityViolation(player, SecurityViolationType.RATE_LIMIT_EXCEEDED,
                "Vault access rate limit exceeded");
            return CompletableFuture.completedFuture(
                SecurityResult.deny("Too many vault accesses. Please wait before trying again."));
        }
        
        // Log the access
        auditLogger.logVaultAccess(player, vaultOwner, vaultNumber);
        
        // The future is already complete, so no asynchronous work happens and a continuation
        // chained by the caller can run on the calling thread.
        return CompletableFuture.completedFuture(SecurityResult.allow("Access granted"));
    }
    
    /**
     * Check if a player can deposit an item
     */
    public SecurityResult checkItemDeposit(Player player, ItemStack item, Vault vault) {
        if (!securityEnabled) {
            return SecurityResult.allow("Security disabled");
        }
        
        // Validate item if validator is available
        if (itemValidator != null) {
            // Validation runs before rate limiting, so an illegal item is denied before the
            // limiter is consulted for this call.
            ItemValidator.ItemValidationResult result = itemValidator.validateItem(item);
            if (!result.isValid()) {
                auditLogger.logSecurityViolation(player, SecurityViolationType.ILLEGAL_ITEM,
                    "Attempted to deposit illegal item: " + result.getReason());
                return SecurityResult.deny("Illegal item: " + result.getReason());
            }
        }
        
        // Check rate limiting
        if (rateLimiter != null && !rateLimiter.allowItemDeposit(player.getUniqueId())) {
            auditLogger.logSecurityViolation(player, SecurityViolationType.RATE_LIMIT_EXCEEDED,
                "Item deposit rate limit exceeded");
            return SecurityResult.deny("Too many item operations. Please slow down.");
        }
        
        // Log the transaction
        VaultTransaction tx = new VaultTransaction(
            player.getUniqueId(),
            vault.getOwner(),
            vault.getVaultNumber(),
            VaultTransaction.TransactionType.ITEM_DEPOSIT,
            item
        );
        // A transaction is recorded only for approved deposits; the vault argument must be
        // non-null here, since its owner and number are read.
        auditLogger.logTransaction(tx);
        
        return SecurityResult.allow("Deposit approved");
    }
    
    /**
     * Check if a player can withdraw an item
     */
    public SecurityResult checkItemWithdrawal(Player player, ItemStack item, Vault vault) {
        // Withdrawals skip item validation; only the rate limiter can deny them.
        if (!securityEnabled) {
            return SecurityResult.allow("Security disabled");
        }
        
        // Check rate limiting
        if (rateLimiter != null && !rateLimiter.allowItemWithdrawal(player.getUniqueId())) {
            auditLogger.logSecurityViolation(player, SecurityViolationType.RATE_LIMIT_EXCEEDED,
                "Item withdrawal rate limit exceeded");
            return SecurityResult.deny("Too many item operations. Please slow down.");
        }
        
        // Log the transaction
        VaultTransaction tx = new VaultTransaction(
            player.getUniqueId(),
            vault.getOwner(),
            vault.getVaultNumber(),
            VaultTransaction.TransactionType.ITEM_WITHDRAWAL,
            item
        );
        auditLogger.logTransaction(tx);
        
        return SecurityResult.allow("Withdrawal approved");
    }
    
    /**
     * Get security statistics
     */
    public SecurityStats getSecurityStats() {
        // Missing components are replaced by zero-filled stats objects, so SecurityStats never
        // holds null parts; with no rate limiter, total checks count validations only.
        RateLimiter.RateLimitStats rateLimitStats = rateLimiter != null ? rateLimiter.getStats() : 
            new RateLimiter.RateLimitStats(0, 0, 0, 0, 0, 0);
        
        AuditLogger.AuditStats auditStats = auditLogger != null ? auditLogger.getStats() :
            new AuditLogger.AuditStats(0, 0, 0, 0, false);
        
        ItemValidator.ValidationStats validationStats = itemValidator != null ? itemValidator.getStats() :
            new ItemValidator.ValidationStats(0, 0, 0, 0, 0);
        
        return new SecurityStats(rateLimitStats, auditStats, validationStats, securityEnabled, securityLevel);
    }
    
    /**
     * Set security level
     */
    public void setSecurityLevel(SecurityLevel level) {
        // Updates the in-memory level and passes it to the config, but does not rebuild the
        // validator or rate limiter.
        this.securityLevel = level;
        config.updateSecurityLevel(level);
        
        logger.info("Security level changed to: " + level);
    }
    
    /**
     * Enable or disable security system
     */
    public void setSecurityEnabled(boolean enabled) {
        // In memory only: a later reloadConfig sets this flag back to the configured value.
        this.securityEnabled = enabled;
        
        logger.warning("Security system " + (enabled ? "ENABLED" : "DISABLED"));
        
    }
    
    /**
     * Reload security configuration
     */
    public void reloadConfig() {
        // The config must be reloaded before reinitialising, or the components would be rebuilt
        // from the old settings.
        config.reload();
        
        // Reinitialize components with new config
        initializeSecurityComponents();
        
        logger.info("Security configuration reloaded");
    }
    
    /**
     * Flush pending audit data and shut down
     */
    public void shutdown() {
        if (auditLogger != null) {
            // Flush before the plugin stops so buffered audit data is written.
            auditLogger.flush();
        }
        
        logger.info("Security system shutdown complete");
    }
    
    /**
     * Set individual player security level
     */
    public void setPlayerSecurityLevel(UUID playerId, SecurityLevel level) {
        // A second call for the same player replaces the earlier level.
        playerSecurityLevels.put(playerId, level);
        logger.info("Set security level for " + playerId + " to " + level);
    }
    
    /**
     * The level set for the player, else the server's level
     */
    public SecurityLevel getPlayerSecurityLevel(UUID playerId) {
        // For example, with the server at STRICT and one player set to RELAXED, that player gets
        // RELAXED and everyone else STRICT.
        return playerSecurityLevels.getOrDefault(playerId, securityLevel);
    }
    
    /**
     * Reset player rate limits
     */
    public void resetPlayerLimits(UUID playerId) {
        // Does nothing when no rate limiter exists.
        if (rateLimiter != null) {
            rateLimiter.resetPlayerLimits(playerId);
        }
    }
    
    /**
     * Get recent audit entries
     */
    public List<AuditLogger.AuditEntry> getRecentAuditEntries(UUID playerId, int limit) {
        // Returns an empty list instead of null when no audit logger exists.
        return auditLogger != null ? auditLogger.getRecentEntries(playerId, limit) : 
            Collections.emptyList();
    }
    
    /**
     * Get security violations
     */
    public List<AuditLogger.SecurityViolationEntry> getSecurityViolations(boolean recentOnly) {
        return auditLogger != null ? auditLogger.getSecurityViolations(recentOnly) :
            Collections.emptyList();
    }
    
    // === INNER CLASSES ===
    
    /**
     * Security result container
     */
    public static class SecurityResult {
        /**
         * Allowed and flagged are separate, so flag() yields a result that permits the action but
         * marks it; allow and deny always leave flagged false.
         */
        private final boolean allowed;
        private final boolean flagged;
        private final String reason;
        
        private SecurityResult(boolean allowed, boolean flagged, String reason) {
            this.allowed = allowed;
            this.flagged = flagged;
            this.reason = reason;
        }
        
        public static SecurityResult allow(String reason) {
            return new SecurityResult(true, false, reason);
        }
        
        public static SecurityResult deny(String reason) {
            return new SecurityResult(false, false, reason);
        }
        
        public static SecurityResult flag(String reason) {
            return new SecurityResult(true, true, reason);
        }
        
        public boolean isAllowed() { return allowed; }
        public boolean isFlagged() { return flagged; }
        public String getReason() { return reason; }
    }
    
    
    /**
     * Security levels
     */
    public enum SecurityLevel {
        /**
         * The level is stored and reported here and through getPlayerSecurityLevel; the
         * description is display text only.
         */
        RELAXED("Minimal security - maximum performance"),        
        BALANCED("Balanced security and performance"),             
        STRICT("High security - some performance impact"),         
        MAXIMUM("Maximum security - higher performance impact");  
        
        private final String description;
        
        SecurityLevel(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Aggregated security statistics
     */
    public static class SecurityStats {
        private final RateLimiter.RateLimitStats rateLimitStats;
        private final AuditLogger.AuditStats auditStats;
        private final ItemValidator.ValidationStats validationStats;
        private final boolean enabled;
        private final SecurityLevel securityLevel;
        
        public SecurityStats(RateLimiter.RateLimitStats rateLimitStats,
                           AuditLogger.AuditStats auditStats,
                           ItemValidator.ValidationStats validationStats,
                           boolean enabled, SecurityLevel securityLevel) {
            this.rateLimitStats = rateLimitStats;
            this.auditStats = auditStats;
            this.validationStats = validationStats;
            this.enabled = enabled;
            this.securityLevel = securityLevel;
        }
        
        public RateLimiter.RateLimitStats getRateLimitStats() { return rateLimitStats; }
        public AuditLogger.AuditStats getAuditStats() { return auditStats; }
        public ItemValidator.ValidationStats getValidationStats() { return validationStats; }
        
        public boolean isEnabled() { return enabled; }
        public SecurityLevel getSecurityLevel() { return securityLevel; }
        
        /**
         * Adds limiter checks to item validations, for example 40 checks plus 10 validations gives
         * 50.
         */
        public long getTotalSecurityChecks() {
            return rateLimitStats.getTotalChecks() + validationStats.getTotalValidations();
        }
        
        /**
         * Adds limiter denials to blocked items, for example 3 denials plus 2 blocked items gives
         * 5.
         */
        public long getBlockedActions() {
            return rateLimitStats.getDeniedRequests() + validationStats.getBlockedItems();
        }
    }
}
