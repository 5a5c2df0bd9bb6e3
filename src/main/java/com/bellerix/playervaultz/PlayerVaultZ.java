/*
 * Bootstraps the vault plugin on enable and tears it down on disable. onEnable writes the default
 * config, then builds the managers in dependency order: storage first, then the save queue,
 * permissions, the vault manager that needs both, and finally the backup and security managers,
 * which are injected into the vault manager. Commands and listeners are registered only after
 * that, so every executor gets managers that already exist. Any exception during enable is logged
 * and the plugin disables itself, and onDisable then shuts down whatever was created. The managers
 * are exposed through getters, and a concurrent map keyed by player UUID tracks pending vault
 * search inputs.
 */
package com.bellerix.playervaultz;

import com.bellerix.playervaultz.backup.VaultBackupManager;
import com.bellerix.playervaultz.commands.AdminCommand;
import com.bellerix.playervaultz.commands.DebugCommand;
import com.bellerix.playervaultz.commands.VaultCommand;
import com.bellerix.playervaultz.commands.WorkingImportCommand;
import com.bellerix.playervaultz.core.storage.StorageManager;
import com.bellerix.playervaultz.core.storage.VaultSaveQueue;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.MultiLineChart;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.bellerix.playervaultz.listeners.PlayerJoinListener;
import com.bellerix.playervaultz.listeners.VaultInteractionListener;
import com.bellerix.playervaultz.listeners.VaultSelectorListener;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.security.VaultSecurityManager;
import com.bellerix.playervaultz.util.BlacklistManager;
import com.bellerix.playervaultz.util.GUIConfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for PlayerVaultZ
 */
public class PlayerVaultZ extends JavaPlugin {
    
    // Core managers
    private StorageManager storageManager;
    /**
     * These are assigned one by one in initializeManagers, so if enable throws midway the later
     * ones stay null; onDisable and the reload methods null-check them for that reason.
     */
    private PermissionManager permissionManager;
    private VaultManager vaultManager;
    private BlacklistManager blacklistManager;
    private GUIConfig guiConfig;
    private VaultBackupManager backupManager;
    private VaultSecurityManager securityManager;
    
    // Save queue to prevent dupes
    private VaultSaveQueue saveQueue;
    
    // Commands
    private VaultCommand vaultCommand;
    private WorkingImportCommand importCommand;
    private DebugCommand debugCommand;
    
    // Plugin state
    private Metrics metrics;
    /**
     * Becomes true only after managers, commands and listeners are all in place; isInitialized,
     * performHealthCheck and getRuntimeStats use it to refuse work before that point.
     */
    private boolean initialized = false;
    /**
     * Held only in memory and toggled through setDebugMode; nothing reads it from the config, so
     * each new plugin instance starts with it off.
     */
    private boolean debugMode = false;
    /**
     * Set by the field initializer when the plugin object is constructed, not in onEnable, so the
     * reported uptime also includes the time between loading and enabling.
     */
    private long startTimeMs = System.currentTimeMillis();
    // Session storage for UUID-search inputs: player UUID -> vault
    private final ConcurrentHashMap<UUID, Vault> activeSearchSessions = new ConcurrentHashMap<>();
    
    /**
     * The order matters: managers must exist before commands and listeners receive them, and
     * initialized is set only after registration succeeds, so a partial start never reports itself
     * as ready.
     */
    @Override
    public void onEnable() {
        try {
            // Save default config
            saveDefaultConfig();
            
            // Initialize core components
            initializeManagers();
            
            // Register commands and listeners
            registerCommands();
            registerListeners();
            
            // Mark initialization complete
            initialized = true;
            
            getLogger().info("PlayerVaultZ v" + getDescription().getVersion() + " enabled successfully!");
            getLogger().info("Database: SQLite with connection pooling");
            getLogger().info("Features: Paginated vaults, permission-based limits, configurable navigation");
            
            // Check for updates (if enabled)
            if (getConfig().getBoolean("updates.check-for-updates", true)) {
                checkForUpdates();
            }

            // Runs last and catches every Throwable internally, so a metrics problem cannot reach
            // the catch below and disable the plugin.
            setupMetrics();
            
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable PlayerVaultZ!", e);
            // Disabling from inside onEnable makes the server run onDisable on this instance,
            // which releases the managers created before the failure.
            getServer().getPluginManager().disablePlugin(this);
        }
    }
    
    @Override
    public void onDisable() {
        // If onEnable failed partway, the managers created before the failure are still shut down;
        // the steps below skip those that are null.
        if (storageManager == null) {
            // storageManager is the first manager created, so when it is null nothing else was
            // built and there is nothing to release.
            return;
        }
        
        getLogger().info("Shutting down PlayerVaultZ...");
        
        try {
            // Shutdown save queue first - ensures all pending saves complete
            if (saveQueue != null) {
                getLogger().info("Shutting down VaultSaveQueue - waiting for pending saves...");
                // This runs before storageManager.shutdown further down, so queued writes still
                // have an open storage layer to land in.
                saveQueue.shutdown();
                getLogger().info("All pending saves completed");
            }
            
            // Shutdown managers
            if (vaultManager != null) {
                // The vault manager is stopped while storage is still open, before
                // storageManager.shutdown.
                vaultManager.shutdown();
            }
            
            if (permissionManager != null) {
                permissionManager.shutdown();
            }
            
            if (storageManager != null) {
                storageManager.shutdown();
            }

            // Backup and security stop after storage; each step checks its own manager for null
            // because enable may have failed before creating it.
            if (backupManager != null) {
                backupManager.shutdown();
            }

            if (securityManager != null) {
                securityManager.shutdown();
            }
            
            getLogger().info("PlayerVaultZ disabled successfully!");
            
        } catch (Exception e) {
            // All steps share one try block, so an exception in any shutdown call skips every step
            // after it.
            getLogger().log(Level.WARNING, "Error during plugin shutdown", e);
        }
    }
    
    /**
     * Initializes all manager components
     */
    private void initializeManagers() throws SQLException {
        // Declared to throw SQLException so a storage failure propagates to onEnable's catch,
        // which then disables the plugin instead of continuing with a broken store.
        getLogger().info("Initializing core managers...");
        
        // Storage system (foundation)
        this.storageManager = new StorageManager(this);
        // If initialize throws, no other manager is constructed, which is the state onDisable's
        // early return relies on.
        storageManager.initialize();
        getLogger().info("Storage manager initialized");
        
        // Initialize VaultSaveQueue after storage
        this.saveQueue = new VaultSaveQueue(this, storageManager);
        getLogger().info("VaultSaveQueue initialized - dupe protection active");
        
        // Permission system
        this.permissionManager = new PermissionManager(this);
        getLogger().info("Permission manager initialized");
        
        // Vault management (depends on storage and permissions)
        this.vaultManager = new VaultManager(this, storageManager, permissionManager);
        // The config is applied right after construction, before the backup and security managers
        // are injected through setters.
        configureVaultManager();
        getLogger().info("Vault manager initialized");
        
        // Utility managers
        this.blacklistManager = new BlacklistManager(this);
        getLogger().info("Blacklist manager initialized");
        
        this.guiConfig = new GUIConfig(this);
        getLogger().info("GUI configuration loaded");

        // Backup system
        this.backupManager = new VaultBackupManager(this);
        // The vault manager exists briefly without a backup or security manager; both are supplied
        // through setters rather than its constructor.
        vaultManager.setBackupManager(backupManager);
        getLogger().info("Backup system initialized and integrated");

        // Security system
        this.securityManager = new VaultSecurityManager(this);
        vaultManager.setSecurityManager(securityManager);
        getLogger().info("Security system initialized and integrated");
    }

    /**
     * Applies configuration to the vault manager
     */
    private void configureVaultManager() {
        // Get cache settings from config
        int cacheExpireTime = getConfig().getInt("vaults.cache.cache-expire-time", 30);
        int maxCachedVaults = getConfig().getInt("vaults.cache.max-cached-vaults", 100);
        // Like the cache settings, this falls back to 30 when the key is absent.
        int sessionTimeout = getConfig().getInt("performance.session-timeout", 30);
        // Auto-save is switched on by a positive interval. For example, the default 5 gives true
        // with interval 5, while 0 or a negative value gives false and that same value is still
        // passed as the interval.
        boolean autoSave = getConfig().getInt("performance.auto-save-interval", 5) > 0;
        int autoSaveInterval = getConfig().getInt("performance.auto-save-interval", 5);
        
        // This is called once at startup and again from reloadPluginConfig, so edited cache and
        // session settings take effect without a restart.
        vaultManager.updateConfig(cacheExpireTime, maxCachedVaults, sessionTimeout, autoSave, autoSaveInterval);
    }
    
    /**
     * Registers all plugin commands
     */
    private void registerCommands() {
        // A command missing from plugin.yml only logs a warning and the plugin still enables, so
        // that command is simply unavailable.
        getLogger().info("Registering commands...");
        
        // Main vault command with tab completion
        this.vaultCommand = new VaultCommand(vaultManager, permissionManager, storageManager, getLogger());
        // getCommand returns null when plugin.yml does not declare the name, which is the case the
        // else branch reports.
        PluginCommand pvCommand = getCommand("pv");
        if (pvCommand != null) {
            pvCommand.setExecutor(vaultCommand);
            pvCommand.setTabCompleter(vaultCommand);
        } else {
            getLogger().warning("Could not register /pv command - check plugin.yml");
        }

        // Import command
        this.importCommand = new WorkingImportCommand(vaultManager, permissionManager, storageManager, getLogger(), this);
        // Only an executor is set for the import command; unlike /pv and /pvzdebug, it gets no tab
        // completer.
        PluginCommand pvImportCommand = getCommand("pvimport");
        if (pvImportCommand != null) {
            pvImportCommand.setExecutor(importCommand);
        } else {
            getLogger().warning("Could not register /pvimport command - check plugin.yml");
        }

        // Debug commands
        this.debugCommand = new DebugCommand(this);
        PluginCommand debugCmd = getCommand("pvzdebug");
        if (debugCmd != null) {
            debugCmd.setExecutor(debugCommand);
            debugCmd.setTabCompleter(debugCommand);
        } else {
            getLogger().warning("Could not register /pvzdebug command - check plugin.yml");
        }

        // Admin command
        PluginCommand adminCommand = getCommand("pvadmin");
        if (adminCommand != null) {
            // The AdminCommand instance is not kept in a field; the command registration is its
            // only holder.
            adminCommand.setExecutor(new AdminCommand(this));
        } else {
            getLogger().warning("Could not register /pvadmin command - check plugin.yml");
        }
    }
    
    /**
     * Registers all event listeners
     */
    private void registerListeners() {
        // Listeners are registered with this plugin as owner, so the server unregisters them when
        // the plugin is disabled.
        getLogger().info("Registering event listeners...");
        
        // Core interaction listener
        getServer().getPluginManager().registerEvents(
            new VaultInteractionListener(vaultManager, blacklistManager, getLogger()), this);
        
        // Player join listener for permission refresh
        getServer().getPluginManager().registerEvents(
            new PlayerJoinListener(permissionManager, getLogger()), this);

        // Vault selector listener
        getServer().getPluginManager().registerEvents(
            new VaultSelectorListener(this), this);
    }
    
    /**
     * Reloads configuration from file (simple version that returns void)
     */
    public void reloadPluginConfig() {
        // reloadConfig must run before configureVaultManager because configureVaultManager reads
        // values through getConfig. Unlike reloadPlugin, this also reapplies the vault manager
        // settings and reloads the GUI config through loadConfig.
        try {
            // Reload configuration
            reloadConfig();
            
            // Update vault manager settings
            configureVaultManager();
            
            // Reload blacklist
            if (blacklistManager != null) {
                blacklistManager.reload();
            }
            
            // Reload GUI config
            if (guiConfig != null) {
                guiConfig.loadConfig();
            }
            
            getLogger().info("Configuration reloaded successfully");
            
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error reloading configuration", e);
            // The exception is logged and then rethrown wrapped, so the caller can report the
            // failure rather than assume the reload worked.
            throw new RuntimeException("Failed to reload configuration", e);
        }
    }
    
    /**
     * Gets the storage manager
     */
    public StorageManager getStorageManager() {
        return storageManager;
    }
    
    /**
     * Gets the permission manager
     */
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
    
    /**
     * Gets the vault manager
     */
    public VaultManager getVaultManager() {
        return vaultManager;
    }
    
    /**
     * Gets the vault save queue (for dupe protection)
     */
    public VaultSaveQueue getSaveQueue() {
        return saveQueue;
    }
    
    /**
     * Checks if the plugin is fully initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Gets the GUI configuration manager
     */
    public GUIConfig getGUIConfig() {
        return guiConfig;
    }
    
    /**
     * Gets the backup manager
     */
    public VaultBackupManager getBackupManager() {
        return backupManager;
    }
    
    /**
     * Gets the security manager
     */
    public VaultSecurityManager getSecurityManager() {
        return securityManager;
    }
    
    /**
     * Gets the blacklist manager
     */
    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }
    
    /**
     * Checks if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * Sets debug mode
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        getLogger().info("Debug mode " + (debugMode ? "enabled" : "disabled"));
    }
    
    /**
     * Get plugin version from plugin description
     */
    public String getPluginVersion() {
        return getDescription().getVersion();
    }
    
    /**
     * Reloads the plugin configuration and related resources
     */
    public void reloadPlugin() {
        // A lighter reload: it refreshes the config, GUI and blacklist but does not call
        // configureVaultManager, so cache and session settings keep their old values until
        // reloadPluginConfig runs.
        getLogger().info("Reloading PlayerVaultZ configuration...");
        
        // Reload configs
        reloadConfig();
        
        if (guiConfig != null) {
            guiConfig.reload();
        }
        
        if (blacklistManager != null) {
            blacklistManager.reload();
        }
        
        getLogger().info("PlayerVaultZ configuration reloaded successfully");
    }
    
    /**
     * Gets plugin information string for debugging
     */
    public String getPluginInfo() {
        // Storage is reported as SQLite whenever a storage manager exists; getStats is called
        // separately for each of the two stat fields.
        return String.format("""
            PlayerVaultZ v%s
            Authors: %s
            Website: %s
            Initialized: %s
            Storage: %s
            Active Sessions: %s
            Cached Vaults: %s
            """,
            getDescription().getVersion(),
            getDescription().getAuthors(),
            getDescription().getWebsite(),
            initialized,
            storageManager != null ? "SQLite" : "Not initialized",
            vaultManager != null ? vaultManager.getStats().activeSessions() : "N/A",
            vaultManager != null ? vaultManager.getStats().cachedVaults() : "N/A");
    }
    
    /**
     * Performs health check on plugin components
     */
    public boolean performHealthCheck() {
        // Returning early here also guards the join below, since storageManager is only sure to
        // exist once initialized is true.
        if (!initialized) {
            return false;
        }
        
        try {
            // Check storage health. join blocks the calling thread until the check finishes; a
            // failed future throws here and is reported as unhealthy below.
            boolean storageHealthy = storageManager.isHealthy().join();
            
            // The remaining checks run only after storage reports healthy.
            if (!storageHealthy) {
                getLogger().warning("Storage system health check failed");
                return false;
            }
            
            // Even with healthy storage, the check fails if either the vault or the permission
            // manager is missing.
            if (vaultManager != null && permissionManager != null) {
                return true;
            }
            getLogger().warning("Core managers are not initialized");
            return false;
            
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Health check failed", e);
            return false;
        }
    }
    
    /**
     * Gets runtime statistics
     */
    public String getRuntimeStats() {
        // After this check, vaultManager and permissionManager are both set, because initialized
        // is set only after initializeManagers completed.
        if (!initialized) {
            return "Plugin not initialized";
        }
        
        var stats = vaultManager.getStats();
        String permissionStats = permissionManager.getCacheStats();
        
        // The %d placeholders require the stats accessors and getMemoryUsage to return integer
        // types; a mismatch would throw at format time.
        return String.format("""
            === PlayerVaultZ Runtime Statistics ===
            Uptime: %s
            Active Sessions: %d
            Active GUIs: %d
            Cached Vaults: %d/%d
            
            %s
            
            Memory Usage: %d MB
            """,
            getUptime(),
            stats.activeSessions(),
            stats.activeGUIs(),
            stats.cachedVaults(), 
            stats.maxCachedVaults(),
            permissionStats,
            getMemoryUsage()
        );
    }
    
    /**
     * Each unit is truncated by integer division, then minutes and seconds are reduced modulo 60.
     * Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, formatted as "1h 2m 5s".
     */
    private String getUptime() {
        long uptimeMs = System.currentTimeMillis() - startTimeMs;
        long seconds = uptimeMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        return String.format("%dh %dm %ds", hours, minutes % 60, seconds % 60);
    }

    // Session helpers for UUID-search input flows
    public void registerSearchSession(Player player, Vault vault) {
        // put replaces any earlier session for the same player, so each player has at most one
        // pending search vault.
        activeSearchSessions.put(player.getUniqueId(), vault);
    }

    public Vault getSearchSession(Player player) {
        // Returns null when the player has no registered session.
        return activeSearchSessions.get(player.getUniqueId());
    }

    /**
     * Removing an absent key does nothing, so calling this twice for the same player is harmless.
     */
    public void removeSearchSession(Player player) {
        activeSearchSessions.remove(player.getUniqueId());
    }
    
    private long getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, truncated to whole megabytes. Example: 536,870,912 total
        // and 209,715,200 free bytes give 327,155,712 bytes, which is 312 MB.
        return (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
    }
    
    /**
     * Checks for plugin updates if enabled
     */
    private void checkForUpdates() {
        // Nothing is contacted here; the method only writes two log lines.
        getLogger().info("Checking for updates...");
        getLogger().info("Update checking functionality will be implemented in future versions");
    }

    /**
     * Initializes bStats metrics if enabled in config.
     */
    private void setupMetrics() {
        try {
            // When the key is absent, metrics default to enabled.
            if (!getConfig().getBoolean("bstats.enabled", true)) {
                getLogger().info("bStats metrics disabled by config (bstats.enabled=false)");
                return;
            }
            // The fallback of 0 means metrics stay off until a positive plugin id is configured,
            // even with bstats.enabled left true.
            int pluginId = getConfig().getInt("bstats.plugin-id", 0);
            if (pluginId <= 0) {
                getLogger().info("bStats plugin-id not set (bstats.plugin-id=0). Metrics not initialized.");
                return;
            }
            this.metrics = new Metrics(this, pluginId);

            // Simple pie charts
            metrics.addCustomChart(new SimplePie("server_implementation", () -> {
                // The server name is lowercased so that differently cased names fall into the same
                // pie slice.
                return getServer().getName().toLowerCase();
            }));
            metrics.addCustomChart(new SimplePie("minecraft_version", () -> {
                return getServer().getBukkitVersion();
            }));
            metrics.addCustomChart(new SimplePie("java_version", () -> {
                return System.getProperty("java.version");
            }));
            metrics.addCustomChart(new SimplePie("storage_backend", () -> "sqlite"));
            // These suppliers read getConfig each time the chart is sampled, so values changed by
            // a config reload are reflected in later reports.
            metrics.addCustomChart(new SimplePie("backup_enabled", () -> String.valueOf(getConfig().getBoolean("backup.enabled", true))));
            metrics.addCustomChart(new SimplePie("restore_gui_enabled", () -> String.valueOf(getConfig().getBoolean("backup.restore.gui-enabled", true))));
            metrics.addCustomChart(new SimplePie("blacklist_enabled", () -> String.valueOf(getConfig().getBoolean("blacklist.enabled", true))));

            // Chart specs:
            // - active_guis: number of currently open GUIs
            // - cached_vaults: number of vaults kept in memory
            // - pvz_runtime_stats: multi-line view of session/gui/cache
            metrics.addCustomChart(new SingleLineChart("active_guis", () -> {
                // Both a null vault manager and any exception map to 0, so this callback never
                // throws back into the metrics library.
                try {
                    var s = vaultManager != null ? vaultManager.getStats() : null;
                    return s != null ? s.activeGUIs() : 0;
                } catch (Exception ignored) { return 0; }
            }));
            metrics.addCustomChart(new SingleLineChart("cached_vaults", () -> {
                try {
                    var s = vaultManager != null ? vaultManager.getStats() : null;
                    return s != null ? s.cachedVaults() : 0;
                } catch (Exception ignored) { return 0; }
            }));
            metrics.addCustomChart(new MultiLineChart("pvz_runtime_stats", () -> {
                // The map always carries the same three keys, with zeros when the vault manager is
                // missing or getStats throws, so the reported series stays consistent.
                Map<String, Integer> map = new HashMap<>();
                try {
                    var s = vaultManager != null ? vaultManager.getStats() : null;
                    if (s != null) {
                        map.put("active_sessions", s.activeSessions());
                        map.put("active_guis", s.activeGUIs());
                        map.put("cached_vaults", s.cachedVaults());
                    } else {
                        map.put("active_sessions", 0);
                        map.put("active_guis", 0);
                        map.put("cached_vaults", 0);
                    }
                } catch (Exception e) {
                    map.put("active_sessions", 0);
                    map.put("active_guis", 0);
                    map.put("cached_vaults", 0);
                }
                return map;
            }));

            getLogger().info("bStats metrics initialized (plugin-id=" + pluginId + ")");
        } catch (Throwable t) {
            // Throwable is caught rather than Exception, so even an error while setting up metrics
            // is only logged as a warning and enable continues.
            getLogger().warning("Failed to initialize bStats metrics: " + t.getMessage());
        }
    }
}
