/*
 * Loads security-level, item-validation, rate-limiting and audit options from security.yml in the
 * plugin data folder and keeps them as one SecuritySettings object rebuilt in full on each load.
 * The constructor loads right away, reload reads the file again, and updateSecurityLevel writes
 * one key back and rebuilds the object. getSettings returns whichever object was stored last. A
 * failure while loading falls back to the no-argument SecuritySettings, whose values match the
 * defaults used for missing keys.
 */
package com.bellerix.playervaultz.security;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Security configuration management with reloading
 */
public class SecurityConfig {

    private final PlayerVaultZ plugin;
    private final Logger logger;
    private final File configFile;
    /**
     * Holds the parsed YAML so updateSecurityLevel can change one key and save the rest as loaded.
     */
    private FileConfiguration config;

    // Cached settings for performance
    private volatile SecuritySettings cachedSettings;

    public SecurityConfig(PlayerVaultZ plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configFile = new File(plugin.getDataFolder(), "security.yml");

        loadConfig();
    }

    /**
     * Load security configuration from file
     */
    public void loadConfig() {
        try {
            // Create default config if it doesn't exist
            if (!configFile.exists()) {
                // Copies the security.yml bundled with the plugin; false tells it not to overwrite
                // an existing file, though the exists check already skips that case.
                plugin.saveResource("security.yml", false);
            }

            // Load configuration
            this.config = YamlConfiguration.loadConfiguration(configFile);

            // Parse settings
            this.cachedSettings = new SecuritySettings(config);

            logger.info("Security configuration loaded");
            logger.info("Security level: " + cachedSettings.securityLevel);
            logger.info("Item validation: " + (cachedSettings.blockIllegalItems ? "ENABLED" : "DISABLED"));
            logger.info("Rate limiting: " + (cachedSettings.rateLimitingEnabled ? "ENABLED" : "DISABLED"));

        } catch (Exception e) {
            // Any exception from copying, reading or parsing replaces the settings with the
            // hard-coded defaults, while the config field keeps whatever was last assigned to it.
            logger.severe("Failed to load security configuration: " + e.getMessage());
            // Use defaults
            this.cachedSettings = new SecuritySettings();
        }
    }

    /**
     * Reload configuration from file
     */
    public void reload() {
        loadConfig();
    }

    /**
     * Update security level in config
     */
    public void updateSecurityLevel(VaultSecurityManager.SecurityLevel level) {
        // Stored by enum name so safeParseLevel can read it back.
        config.set("security.level", level.name());
        try {
            config.save(configFile);
        } catch (Exception e) {
            logger.severe("Failed to save security configuration: " + e.getMessage());
        }
        // Rebuilt from the in-memory config even when saving failed, so the new level applies
        // until the next reload, which reads the file and restores the saved value.
        this.cachedSettings = new SecuritySettings(config);
    }

    /**
     * Get cached security settings
     */
    public SecuritySettings getSettings() {
        // Each load stores a new object instead of changing this one, so callers holding an
        // earlier reference keep the old values after a reload.
        return cachedSettings;
    }

    /**
     * Security settings container for fast access
     */
    public static class SecuritySettings {
        // Core settings
        public final boolean securityEnabled;
        public final VaultSecurityManager.SecurityLevel securityLevel;
        public final boolean debugMode;

        // Item validation
        public final boolean blockIllegalItems;
        public final int maxEnchantLevel;
        public final boolean allowCustomItems;
        public final boolean checkNbtData;
        public final double maxStackSizeMultiplier;
        public final Set<String> bannedMaterials;

        // Rate limiting
        public final boolean rateLimitingEnabled;
        public final int vaultOpensPerMinute;
        public final int itemOperationsPerMinute;
        public final int adminCommandsPerMinute;
        public final int burstTolerance;
        public final int cooldownSeconds;

        // Audit logging
        public final boolean auditLoggingEnabled;
        public final boolean logTransactions;
        public final boolean logViolations;
        public final boolean logAdminActions;

        // Default constructor with secure defaults
        public SecuritySettings() {
            // Same values as the defaults passed to each getter in the config constructor, so a
            // failed load and a file with every key missing give the same settings.
            this.securityEnabled = true;
            this.securityLevel = VaultSecurityManager.SecurityLevel.BALANCED;
            this.debugMode = false;

            this.blockIllegalItems = true;
            this.maxEnchantLevel = 10;
            this.allowCustomItems = true;
            this.checkNbtData = true;
            this.maxStackSizeMultiplier = 1.0;
            this.bannedMaterials = new HashSet<>(Arrays.asList(
                    "BEDROCK", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK",
                    "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK",
                    "JIGSAW", "BARRIER", "DEBUG_STICK",
                    "KNOWLEDGE_BOOK", "SPAWNER"
            ));

            this.rateLimitingEnabled = true;
            this.vaultOpensPerMinute = 20;
            this.itemOperationsPerMinute = 100;
            this.adminCommandsPerMinute = 10;
            this.burstTolerance = 5;
            this.cooldownSeconds = 60;

            this.auditLoggingEnabled = true;
            this.logTransactions = true;
            this.logViolations = true;
            this.logAdminActions = true;
        }

        // Constructor from config
        public SecuritySettings(FileConfiguration config) {
            this.securityEnabled = config.getBoolean("security.enabled", true);
            // Read as text and parsed leniently, so a lower-case or unknown value still yields a
            // level.
            this.securityLevel = safeParseLevel(config.getString("security.level", "BALANCED"));
            this.debugMode = config.getBoolean("security.debug-mode", false);

            this.blockIllegalItems = config.getBoolean("item-validation.block-illegal-items", true);
            this.maxEnchantLevel = config.getInt("item-validation.max-enchant-level", 10);
            this.allowCustomItems = config.getBoolean("item-validation.allow-custom-items", true);
            this.checkNbtData = config.getBoolean("item-validation.check-nbt-data", true);
            this.maxStackSizeMultiplier = config.getDouble("item-validation.max-stack-size-multiplier", 1.0);

            // A missing or empty list falls back to the built-in banned set, so the set cannot be
            // emptied from the config; a non-empty list replaces the defaults entirely rather than
            // adding to them.
            List<String> banned = config.getStringList("item-validation.banned-materials");
            this.bannedMaterials = banned.isEmpty() ?
                    new HashSet<>(Arrays.asList(
                            "BEDROCK", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK",
                            "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK",
                            "JIGSAW", "BARRIER", "DEBUG_STICK",
                            "KNOWLEDGE_BOOK", "SPAWNER"
                    )) :
                    new HashSet<>(banned);

            // The per-minute counts below become per-second refill rates in RateLimiter's buckets,
            // e.g. 20 opens per minute refill at about 0.33 tokens per second.
            this.rateLimitingEnabled = config.getBoolean("rate-limiting.enabled", true);
            this.vaultOpensPerMinute = config.getInt("rate-limiting.vault-opens-per-minute", 20);
            this.itemOperationsPerMinute = config.getInt("rate-limiting.item-operations-per-minute", 100);
            this.adminCommandsPerMinute = config.getInt("rate-limiting.admin-commands-per-minute", 10);
            this.burstTolerance = config.getInt("rate-limiting.burst-tolerance", 5);
            // RateLimiter.cleanup evicts buckets whose last refill is older than twice this many
            // seconds.
            this.cooldownSeconds = config.getInt("rate-limiting.cooldown-seconds", 60);

            this.auditLoggingEnabled = config.getBoolean("audit.enabled", true);
            this.logTransactions = config.getBoolean("audit.log-transactions", true);
            this.logViolations = config.getBoolean("audit.log-violations", true);
            this.logAdminActions = config.getBoolean("audit.log-admin-actions", true);
        }

        private static VaultSecurityManager.SecurityLevel safeParseLevel(String value) {
            try {
                // Upper-cases first so "balanced" matches BALANCED; an unknown name throws
                // IllegalArgumentException and a null value throws NullPointerException, and both
                // are caught and mapped to BALANCED.
                return VaultSecurityManager.SecurityLevel.valueOf(value.toUpperCase());
            } catch (Exception e) {
                return VaultSecurityManager.SecurityLevel.BALANCED;
            }
        }
    }
}
