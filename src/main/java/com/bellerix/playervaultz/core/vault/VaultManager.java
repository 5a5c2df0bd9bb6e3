package com.bellerix.playervaultz.core.vault;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.backup.VaultBackupManager;
import com.bellerix.playervaultz.core.storage.StorageManager;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.security.VaultSecurityManager;
import com.bellerix.playervaultz.ui.VaultGUI;
import com.bellerix.playervaultz.ui.navigation.NavigationStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Main vault manager for PlayerVaultZ
 * Handles vault operations, sessions, and GUI management
 */
public class VaultManager {
    
    private final Plugin plugin;
    private final Logger logger;
    private final StorageManager storageManager;
    private final PermissionManager permissionManager;
    /**
     * Null until the setter runs. closeVaultForPlayer and performScheduledBackups skip backups
     * while it is null.
     */
    private VaultBackupManager backupManager; // Can be null initially, set later
    /**
     * While null, openVault skips the security check and goes straight to permission checks.
     */
    private VaultSecurityManager securityManager; // Can be null initially, set later
    
    // Active sessions and caching
    private final Map<String, VaultSession> activeSessions;
    /**
     * Keyed by "uuid:number", the same format as Vault.getIdentifier.
     */
    private final Map<String, Vault> vaultCache;
    /**
     * Keyed by viewer UUID, so each player has at most one open vault GUI.
     */
    private final Map<UUID, VaultGUI> activeGUIs;
    
    // Synchronization locks for vault operations
    private final Map<String, Object> vaultLocks;
    
    // Background tasks
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> autoSaveTask;
    
    // Cache settings
    private int cacheExpireTime = 30;
    private int maxCachedVaults = 100;
    private int sessionTimeout = 30; // minutes
    private boolean autoSave = true;
    private int autoSaveInterval = 5; // minutes
    
    public VaultManager(Plugin plugin, StorageManager storageManager, PermissionManager permissionManager) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.storageManager = storageManager;
        this.permissionManager = permissionManager;
        
        this.activeSessions = new ConcurrentHashMap<>();
        this.vaultCache = new ConcurrentHashMap<>();
        this.activeGUIs = new ConcurrentHashMap<>();
        this.vaultLocks = new ConcurrentHashMap<>();
        // Both pool threads get the same name. They are daemons, so they do not keep the JVM
        // alive.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "PlayerVaultZ-VaultManager");
            t.setDaemon(true);
            return t;
        });
        
        // Tasks are scheduled with the field values at construction time. updateConfig schedules
        // the auto-save task again with its new interval; the other tasks keep their rates.
        startScheduledTasks();
    }
    
    /**
     * Set the backup manager (called after initialization)
     * @param backupManager The backup manager to integrate
     */
    public void setBackupManager(VaultBackupManager backupManager) {
        this.backupManager = backupManager;
        logger.info("Backup manager integrated with VaultManager");
    }
    
    /**
     * Set the security manager (called after initialization)
     * @param securityManager The security manager to integrate
     */
    public void setSecurityManager(VaultSecurityManager securityManager) {
        this.securityManager = securityManager;
        logger.info("Security manager integrated with VaultManager");
    }
    
    /**
     * Get or create a lock object for vault operations
     */
    private Object getVaultLock(UUID owner, int vaultNumber) {
        String lockKey = owner.toString() + ":" + vaultNumber;
        return vaultLocks.computeIfAbsent(lockKey, k -> new Object());
    }
    
    /**
     * Shutdown the vault manager
     */
    public void shutdown() {
        // Save all active vaults
        saveAllActiveVaults().join();
        
        // Close all GUIs
        activeGUIs.values().forEach(VaultGUI::closeVault);
        activeGUIs.clear();
        
        // Clear caches
        activeSessions.clear();
        vaultCache.clear();
        
        // Shutdown scheduler
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // Waits up to 10 seconds for running tasks, then interrupts them.
                if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag that awaitTermination consumed.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Start background tasks
     */
    private void startScheduledTasks() {
        // Cache cleanup task
        scheduler.scheduleAtFixedRate(
            this::cleanupExpiredCache,
            10L, 10L, TimeUnit.MINUTES
        );
        
        // Session cleanup task
        scheduler.scheduleAtFixedRate(
            this::cleanupExpiredSessions,
            5L, 5L, TimeUnit.MINUTES
        );
        
        // Auto-save task
        scheduleAutoSave();
        
        // Scheduled backup task
        startScheduledBackupTask();
    }
    
    /**
     * (Re)schedule the auto-save task with the current settings; none runs while auto-save is off
     */
    private void scheduleAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel(false);
            autoSaveTask = null;
        }
        if (autoSave) {
            autoSaveTask = scheduler.scheduleAtFixedRate(
                this::autoSaveVaults,
                autoSaveInterval, autoSaveInterval, TimeUnit.MINUTES
            );
        }
    }
    
    // ===== VAULT OPERATIONS =====
    
    /**
     * Open a vault for a player
     * @param player The player opening the vault
     * @param vaultNumber The vault number to open
     * @return Future containing the operation result
     */
    public CompletableFuture<VaultOperationResult> openVault(Player player, int vaultNumber) {
        return openVault(player, player.getUniqueId(), vaultNumber);
    }
    
    /**
     * Open a vault for a player (supports cross-player access)
     * @param viewer The player viewing the vault
     * @param owner The vault owner
     * @param vaultNumber The vault number to open
     * @return Future containing the operation result
     */
    public CompletableFuture<VaultOperationResult> openVault(Player viewer, UUID owner, int vaultNumber) {
        // Check access through the security manager first
        if (securityManager != null) {
            return securityManager.checkVaultAccess(viewer, owner, vaultNumber)
                .thenCompose(securityResult -> {
                    if (!securityResult.isAllowed()) {
                        return CompletableFuture.completedFuture(
                            VaultOperationResult.error("Security: " + securityResult.getReason())
                        );
                    }
                    
                    // Proceed with permission checks
                    return continueVaultOpening(viewer, owner, vaultNumber);
                });
        }
        
        // If no security manager, proceed with permission checks only
        return continueVaultOpening(viewer, owner, vaultNumber);
    }
    
    /**
     * Continue vault opening after security checks pass
     */
    private CompletableFuture<VaultOperationResult> continueVaultOpening(Player viewer, UUID owner, int vaultNumber) {
        // Check permissions
        if (!viewer.getUniqueId().equals(owner)) {
            // Cross-player access - check permission
            if (!permissionManager.canAccessOtherVaults(viewer)) {
                return CompletableFuture.completedFuture(
                    VaultOperationResult.error("No permission to access other players' vaults")
                );
            }
        } else {
            // Own vault - check vault-specific permission
            if (!permissionManager.canAccessVault(viewer, vaultNumber)) {
                return CompletableFuture.completedFuture(
                    VaultOperationResult.error("No permission to access vault #" + vaultNumber)
                );
            }
        }
        
        // Load or create vault with synchronization to prevent race conditions
        return CompletableFuture.supplyAsync(() -> {
            // Serializes loading for one vault key, so two openers cannot each create and cache a
            // separate new Vault. The pooled thread blocks on join while it holds the lock.
            synchronized (getVaultLock(owner, vaultNumber)) {
                try {
                    return getOrCreateVault(owner, vaultNumber).join();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error loading vault with lock", e);
                    // A load failure becomes null, which the next stage reports as "Failed to load
                    // vault".
                    return null;
                }
            }
        }).thenCompose(vault -> {
            if (vault == null) {
                return CompletableFuture.completedFuture(
                    VaultOperationResult.error("Failed to load vault")
                );
            }
            
            // GUI and session work runs on the main server thread
            CompletableFuture<VaultOperationResult> result = new CompletableFuture<>();
            // Sessions, metadata and the GUI are changed on the main server thread. The future
            // completes from that task.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    // Close any existing vault for this player
                    closeVaultForPlayer(viewer);
                    
                    // Create new session
                    VaultSession session = new VaultSession(viewer, owner, vaultNumber, 1);
                    String sessionKey = session.getSessionIdentifier();
                    activeSessions.put(sessionKey, session);
                    
                    // Update vault metadata
                    vault.getMetadata().markAsOpened(viewer.getName());
                    
                    NavigationStyle style = getPlayerNavigationStyle(viewer);
                    
                    // Debug navigation style resolution
                    debugLog("Creating VaultGUI with style: " + style + " for player: " + viewer.getName());
                    
                    // Create and open GUI with the plugin's GUI configuration
                    PlayerVaultZ pluginInstance = (PlayerVaultZ) plugin;
                    VaultGUI gui = new VaultGUI(vault, session, style, viewer, permissionManager, pluginInstance.getGUIConfig());
                    activeGUIs.put(viewer.getUniqueId(), gui);
                    
                    gui.open();
                    
                    debugLog("GUI opened for player: " + viewer.getName() + ", vault #" + vaultNumber + ", owner=" + owner);
                    
                    result.complete(VaultOperationResult.success("Vault opened successfully"));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error opening vault", e);
                    result.complete(VaultOperationResult.error("Internal error opening vault"));
                }
            });
            return result;
        });
    }
    
    /**
     * Get a vault from cache or storage
     * @param owner The vault owner
     * @param vaultNumber The vault number
     * @return Future containing the vault or null
     */
    public CompletableFuture<Vault> getVault(UUID owner, int vaultNumber) {
        String vaultKey = owner.toString() + ":" + vaultNumber;
        
        // Check cache first
        Vault cachedVault = vaultCache.get(vaultKey);
        if (cachedVault != null) {
            return CompletableFuture.completedFuture(cachedVault);
        }
        
        // Load from storage
        return storageManager.loadVault(owner, vaultNumber).thenApply(vault -> {
            if (vault != null) {
                vaultCache.put(vaultKey, vault);
            }
            return vault;
        });
    }
    
    /**
     * Get or create a vault
     * @param owner The vault owner
     * @param vaultNumber The vault number
     * @return Future containing the vault
     */
    public CompletableFuture<Vault> getOrCreateVault(UUID owner, int vaultNumber) {
        String vaultKey = owner.toString() + ":" + vaultNumber;
        
        debugLog("getOrCreateVault called: owner=" + owner + ", vaultNumber=" + vaultNumber + ", key=" + vaultKey);
        
        // Check cache first
        Vault cachedVault = vaultCache.get(vaultKey);
        if (cachedVault != null) {
            debugLog("Found cached vault: " + cachedVault.getIdentifier() + 
                     " with " + cachedVault.getTotalItems() + " items");
            return CompletableFuture.completedFuture(cachedVault);
        }
        
        // Load from storage or create new
        return storageManager.loadVault(owner, vaultNumber).thenApply(vault -> {
            // A new vault is only cached here. It reaches storage only when saveVault is called.
            if (vault == null) {
                vault = new Vault(owner, vaultNumber);
                debugLog("Created new vault: " + vault.getIdentifier());
            } else {
                debugLog("Loaded existing vault: " + vault.getIdentifier() + 
                         " with " + vault.getTotalItems() + " items");
            }
            
            vaultCache.put(vaultKey, vault);
            return vault;
        });
    }
    
    /**
     * Build the cache key for a vault
     */
    private String createVaultKey(UUID owner, int vaultNumber) {
        return owner.toString() + ":" + vaultNumber;
    }
    
    /**
     * Get a vault synchronously, for use by other systems
     */
    public Vault getVaultSync(UUID owner, int vaultNumber) {
        String vaultKey = createVaultKey(owner, vaultNumber);
        
        // Check cache first
        Vault cached = vaultCache.get(vaultKey);
        if (cached != null) return cached;
        
        // Cache miss - load synchronously from storage (may be slow)
        try {
            // The loaded vault is not cached, so a later getVault can load a second, separate
            // instance.
            return storageManager.loadVault(owner, vaultNumber).join();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load vault synchronously: " + vaultKey, e);
            return null;
        }
    }
    
    /**
     * Save a vault
     * @param vault The vault to save
     * @return Future indicating success
     */
    public CompletableFuture<Boolean> saveVault(Vault vault) {
        return CompletableFuture.supplyAsync(() -> {
            // Uses the same lock as loading, so a save and a load of one vault never overlap.
            synchronized (getVaultLock(vault.getOwner(), vault.getVaultNumber())) {
                try {
                    return storageManager.saveVault(vault).join();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, 
                        "Error saving vault with lock: " + vault.getIdentifier(), e);
                    // Storage exceptions are turned into false instead of a failed future.
                    return false;
                }
            }
        }).thenApply(success -> {
            if (success) {
                logger.fine(String.format("Saved vault %s", vault.getIdentifier()));
            } else {
                logger.warning(String.format("Failed to save vault %s", vault.getIdentifier()));
            }
            
            return success;
        });
    }
    
    /**
     * Delete a vault
     * @param requester The player requesting deletion
     * @param owner The vault owner
     * @param vaultNumber The vault number
     * @return Future containing operation result
     */
    public CompletableFuture<VaultOperationResult> deleteVault(Player requester, UUID owner, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check permissions
                if (requester.getUniqueId().equals(owner)) {
                    if (!permissionManager.canDeleteOwnVaults(requester)) {
                        return VaultOperationResult.error("No permission to delete own vaults");
                    }
                } else {
                    if (!permissionManager.canDeleteOtherVaults(requester)) {
                        return VaultOperationResult.error("No permission to delete other players' vaults");
                    }
                }
                
                // Close vault if open, and wait for the close's save so the delete comes after it
                closeVaultIfOpen(owner, vaultNumber).join();
                
                // Remove from cache
                String vaultKey = owner.toString() + ":" + vaultNumber;
                vaultCache.remove(vaultKey);
                
                // Delete from storage
                boolean success = storageManager.deleteVault(owner, vaultNumber).join();
                
                if (success) {
                    logger.info(String.format("Player %s deleted vault #%d (owner: %s)", 
                            requester.getName(), vaultNumber, owner));
                    return VaultOperationResult.success("Vault deleted successfully");
                } else {
                    return VaultOperationResult.error("Failed to delete vault from storage");
                }
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error deleting vault", e);
                return VaultOperationResult.error("Internal error deleting vault");
            }
        });
    }
    
    // ===== SESSION MANAGEMENT =====
    
    /**
     * Get active session for a player
     * @param player The player
     * @return The vault session or null
     */
    public VaultSession getActiveSession(Player player) {
        return activeSessions.values().stream()
                .filter(session -> session.getPlayerId().equals(player.getUniqueId()))
                .findFirst()
                .orElse(null);
    }
    
    /**
     * Close vault for a specific player
     * @param player The player to close vault for
     * @return Future of the vault's save (true at once when no vault was open)
     */
    public CompletableFuture<Boolean> closeVaultForPlayer(Player player) {
        // Removing the entry before anything else means a second call for the same player does
        // nothing.
        VaultGUI gui = activeGUIs.remove(player.getUniqueId());
        if (gui != null) {
            gui.closeVault();
            
            // Loss detection compares with the snapshot of the last backup, before this close's
            // backup takes a new one
            if (backupManager != null) {
                backupManager.detectItemLoss(gui.getVault().getIdentifier(), gui.getVault());
            }
            
            // Create a backup when the vault is closed
            if (backupManager != null && plugin.getConfig().getBoolean("backup.triggers.vault-close.enabled", true)) {
                // The backup is not awaited. A failure is only logged.
                backupManager.backupVault(gui.getVault(), VaultBackupManager.BackupReason.VAULT_CLOSE)
                    .exceptionally(throwable -> {
                        logger.warning("Failed to create vault-close backup: " + throwable.getMessage());
                        return null;
                    });
            }
            
            // The save is returned, so a caller that changes the vault next can wait for it.
            CompletableFuture<Boolean> save = saveVault(gui.getVault());
            activeSessions.remove(gui.getSession().getSessionIdentifier());
            return save;
        }
        return CompletableFuture.completedFuture(true);
    }
    
    /**
     * Close vault if open by anyone
     * @param owner The vault owner
     * @param vaultNumber The vault number
     * @return Future that completes when the closed viewers' saves have finished
     */
    public CompletableFuture<Void> closeVaultIfOpen(UUID owner, int vaultNumber) {
        String vaultIdentifier = owner.toString() + ":" + vaultNumber;
        
        // Calling closeVaultForPlayer removes entries while this stream runs. The
        // ConcurrentHashMap view allows that without throwing.
        return CompletableFuture.allOf(activeGUIs.values().stream()
                .filter(gui -> gui.getVault().getIdentifier().equals(vaultIdentifier))
                .map(gui -> closeVaultForPlayer(gui.getViewer()))
                .toArray(CompletableFuture[]::new));
    }
    
    /**
     * Get active GUI for a player
     * @param player The player
     * @return The vault GUI or null
     */
    public VaultGUI getActiveGUI(Player player) {
        return activeGUIs.get(player.getUniqueId());
    }
    
    // ===== GETTERS =====
    
    public Plugin getPlugin() {
        return plugin;
    }
    
    /**
     * Debug logging that respects the plugin's debug mode
     */
    private void debugLog(String message) {
        if (plugin instanceof PlayerVaultZ pvz) {
            if (pvz.isDebugMode()) {
                logger.info("[DEBUG] " + message);
            }
        }
    }
    
    /**
     * Get the navigation style for a player
     */
    private NavigationStyle getPlayerNavigationStyle(Player player) {
        // Always defaults to ARROWS style
        return NavigationStyle.ARROWS;
    }
    
    /**
     * Save all active vaults
     */
    public CompletableFuture<Void> saveAllActiveVaults() {
        // Each GUI writes back its current page before its vault is saved. With no open GUIs,
        // allOf completes at once.
        CompletableFuture<?>[] futures = activeGUIs.values().stream()
                .map(gui -> {
                    gui.saveCurrentPageContent();
                    return saveVault(gui.getVault());
                })
                .toArray(CompletableFuture[]::new);
        
        return CompletableFuture.allOf(futures);
    }
    
    /**
     * Auto-save active vaults
     */
    private void autoSaveVaults() {
        if (!activeGUIs.isEmpty()) {
            // The open inventories are read on the main server thread
            plugin.getServer().getScheduler().runTask(plugin, () -> saveAllActiveVaults().thenRun(() -> {
                // The count is the number of open GUIs when the saves finish, not when they
                // started.
                logger.fine("Auto-saved " + activeGUIs.size() + " active vaults");
            }));
        }
    }
    
    /**
     * Start scheduled backup task
     */
    private void startScheduledBackupTask() {
        if (plugin.getConfig().getBoolean("backup.triggers.scheduled.enabled", true)) {
            int interval = plugin.getConfig().getInt("backup.triggers.scheduled.interval", 30); // minutes
            
            // scheduleAtFixedRate throws IllegalArgumentException for an interval of 0 or less,
            // and the constructor propagates it. The backups read the open inventories on the main
            // server thread.
            scheduler.scheduleAtFixedRate(
                () -> plugin.getServer().getScheduler().runTask(plugin, this::performScheduledBackups),
                interval, interval, TimeUnit.MINUTES
            );
            
            logger.info("Scheduled backup task started with " + interval + " minute interval");
        }
    }
    
    /**
     * Perform scheduled backups for all active vaults
     */
    private void performScheduledBackups() {
        if (backupManager == null || activeGUIs.isEmpty()) {
            return;
        }
        
        logger.info("Starting scheduled backup of " + activeGUIs.size() + " active vaults...");
        
        int backupCount = 0;
        for (VaultGUI gui : activeGUIs.values()) {
            try {
                gui.saveCurrentPageContent();
                
                backupManager.backupVault(gui.getVault(), VaultBackupManager.BackupReason.SCHEDULED)
                    .exceptionally(throwable -> {
                        logger.warning("Failed to create scheduled backup for vault " + 
                                     gui.getVault().getIdentifier() + ": " + throwable.getMessage());
                        return null;
                    });
                
                // Counts backups that were started, not backups that finished.
                backupCount++;
            } catch (Exception e) {
                logger.warning("Error during scheduled backup for vault " + 
                             gui.getVault().getIdentifier() + ": " + e.getMessage());
            }
        }
        
        if (backupCount > 0) {
            logger.info("Scheduled backup completed for " + backupCount + " vaults");
        }
    }
    
    /**
     * Clean up expired vault cache entries
     */
    private void cleanupExpiredCache() {
        // Simple size-based cleanup; no expiry times are tracked
        if (vaultCache.size() > maxCachedVaults) {
            // Example: 130 cached with a maximum of 100 removes up to 30 entries. They are taken in
            // map iteration order; vaults with open GUIs stay, so no second copy of them is loaded.
            // The cache can grow past the limit between the ten-minute runs.
            int toRemove = vaultCache.size() - maxCachedVaults;
            vaultCache.keySet().stream()
                    .filter(key -> activeGUIs.values().stream().noneMatch(gui -> gui.getVault().getIdentifier().equals(key)))
                    .limit(toRemove)
                    .forEach(vaultCache::remove);
        }
    }
    
    /**
     * Clean up expired sessions
     */
    private void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        // 30 minutes gives 1,800,000 ms. The int holds values up to 35,791 minutes.
        int timeoutMs = sessionTimeout * 60 * 1000;
        
        activeSessions.entrySet().removeIf(entry -> {
            VaultSession session = entry.getValue();
            boolean expired = (now - session.getLastActivity().toEpochMilli()) > timeoutMs;
            
            if (expired) {
                // Close GUI if open
                Player player = plugin.getServer().getPlayer(session.getPlayerId());
                // If the player is offline, the session is removed but their GUI entry is left in
                // activeGUIs.
                if (player != null) {
                    // The GUI is closed on the main server thread
                    plugin.getServer().getScheduler().runTask(plugin, () -> closeVaultForPlayer(player));
                }
            }
            
            return expired;
        });
    }
    
    /**
     * Clear vault from cache
     * @param vaultKey The vault key to remove
     */
    public void clearVaultFromCache(String vaultKey) {
        vaultCache.remove(vaultKey);
        debugLog("Cleared vault from cache: " + vaultKey);
    }
    
    /**
     * Refresh navigation in all open vault GUIs
     * @return The number of GUIs refreshed
     */
    public int refreshAllOpenGUIs() {
        int count = 0;
        for (VaultGUI gui : activeGUIs.values()) {
            try {
                gui.refreshNavigation();
                // A failing GUI is logged and skipped, so the other GUIs still get refreshed.
                count++;
            } catch (Exception e) {
                logger.warning("Failed to refresh GUI for player " + gui.getViewer().getName() + ": " + e.getMessage());
            }
        }
        logger.info("Refreshed " + count + " open vault GUIs");
        return count;
    }
    
    /**
     * Get manager statistics
     */
    public VaultManagerStats getStats() {
        return new VaultManagerStats(
            activeSessions.size(),
            activeGUIs.size(),
            vaultCache.size(),
            maxCachedVaults,
            sessionTimeout
        );
    }
    
    /**
     * Update manager configuration
     */
    public void updateConfig(int cacheExpireTime, int maxCachedVaults, int sessionTimeout, 
                           boolean autoSave, int autoSaveInterval) {
        this.cacheExpireTime = cacheExpireTime;
        // maxCachedVaults and sessionTimeout are read on every cleanup run, so new values apply
        // from the next run.
        this.maxCachedVaults = maxCachedVaults;
        this.sessionTimeout = sessionTimeout;
        this.autoSave = autoSave;
        this.autoSaveInterval = autoSaveInterval;
        scheduleAutoSave();
    }
    
    // ===== RESULT CLASSES =====
    
    /**
     * Result of a vault operation
     */
    public static class VaultOperationResult {
        private final boolean success;
        private final String message;
        
        private VaultOperationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public static VaultOperationResult success(String message) {
            return new VaultOperationResult(true, message);
        }
        
        public static VaultOperationResult error(String message) {
            return new VaultOperationResult(false, message);
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    /**
     * Manager statistics
     */
    public record VaultManagerStats(
        int activeSessions,
        int activeGUIs,
        int cachedVaults,
        int maxCachedVaults,
        int sessionTimeoutMinutes
    ) {}
    
    /**
     * Get all loaded vaults for a specific player
     * 
     * @param playerUUID The UUID of the player whose vaults to retrieve
     * @return List of all loaded vaults for the player
     */
    public List<Vault> getAllVaultsForPlayer(UUID playerUUID) {
        // Only cached vaults are returned. Vaults that are only in storage are not included.
        List<Vault> playerVaults = new ArrayList<>();
        
        // Check vault cache for player vaults
        vaultCache.forEach((key, vault) -> {
            if (vault.getOwner().equals(playerUUID)) {
                playerVaults.add(vault);
            }
        });
        
        return playerVaults;
    }
    
    /**
     * Get all currently loaded vaults
     */
    public Collection<Vault> getAllLoadedVaults() {
        // A copy, so later cache changes do not affect the returned collection.
        return new ArrayList<>(vaultCache.values());
    }
}
