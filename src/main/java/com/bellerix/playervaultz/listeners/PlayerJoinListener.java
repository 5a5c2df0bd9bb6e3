/*
 * Logs each joining player's vault page allowance and, when the config flag
 * backup.triggers.player-join.enabled is true (default false), backs up up to three of that
 * player's non-empty vaults off the main thread. The join handler reads the page limit once, then
 * hands it to an async task that loads each accessible page through the vault manager's futures
 * and passes non-empty vaults to the backup manager. Loads and backups complete on their own
 * callbacks, so the task never waits for them, and each callback logs its own failures.
 */
package com.bellerix.playervaultz.listeners;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.backup.VaultBackupManager;
import com.bellerix.playervaultz.permissions.PermissionManager;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Handles player join events to log vault access and optionally create backups
 */
public class PlayerJoinListener implements Listener {
    
    /**
     * Supplies the page limit and per-page access checks, and is also called from the async backup
     * task.
     */
    private final PermissionManager permissionManager;
    
    /**
     * Receives the access line and backup warnings; the first debug line goes to the plugin's own
     * logger instead.
     */
    private final Logger logger;
    
    public PlayerJoinListener(PermissionManager permissionManager, Logger logger) {
        this.permissionManager = permissionManager;
        this.logger = logger;
    }

    
    /**
     * MONITOR priority means this runs after other listeners and only reads the event, never
     * changing it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Debug logging for operator status
        Plugin pvz = Bukkit.getPluginManager().getPlugin("PlayerVaultZ");
        // If the plugin lookup returns null or another type, the pattern fails, so both the debug
        // line and the backup are skipped.
        if (pvz instanceof PlayerVaultZ playerVaultZ && playerVaultZ.isDebugMode()) {
            playerVaultZ.getLogger().info(String.format("[DEBUG] PlayerJoinListener: Player %s joined (isOp: %s)", 
                player.getName(), player.isOp()));
        }
        
        // Read once on the main thread and captured by the async task below, so the backup uses
        // the limit at join time.
        int maxPages = permissionManager.getMaxVaults(player);
        logger.info(String.format("Player %s joined with %s vault access (isOp: %s)",
            player.getName(),
            permissionManager.hasUnlimitedPages(player) ? "unlimited" : String.valueOf(maxPages),
            player.isOp()));
        
        // Check if this trigger is enabled and create backup if needed
        if (pvz instanceof PlayerVaultZ playerVaultZ && playerVaultZ.getConfig().getBoolean("backup.triggers.player-join.enabled", false)) {
            if (playerVaultZ.isDebugMode()) {
                logger.info("[DEBUG] Player join backup enabled - checking vaults for " + player.getName());
            }
            
            // Run backup asynchronously to avoid blocking join
            Bukkit.getScheduler().runTaskAsynchronously(playerVaultZ, () -> {
                try {
                    // A null backup manager skips every page and the summary log, silently.
                    VaultBackupManager backupManager = playerVaultZ.getBackupManager();
                    if (backupManager != null) {
                        // Only backup vaults that the player can actually access (up to 3)
                        int pagesToBackup = Math.min(maxPages, 3);
                        
                        // Pages are numbered from 1; e.g. maxPages 5 gives pagesToBackup 3 and
                        // checks pages 1, 2 and 3, while maxPages 2 checks only 1 and 2.
                        for (int i = 1; i <= pagesToBackup; i++) {
                            if (permissionManager.canAccessVault(player, i)) {
                                final int vaultNumber = i;
                                // The load is asynchronous, so the loop moves to the next page at
                                // once and page loads and backups may overlap and finish in any
                                // order.
                                playerVaultZ.getVaultManager().getVault(player.getUniqueId(), vaultNumber).thenAccept(vault -> {
                                    // Only loaded vaults holding at least one item are backed up;
                                    // null or empty ones are just logged in debug mode.
                                    if (vault != null && vault.getTotalItems() > 0) {
                                        if (playerVaultZ.isDebugMode()) {
                                            logger.info("[DEBUG] Creating player-join backup for " + player.getName() + "'s vault " + vaultNumber + " (" + vault.getTotalItems() + " items)");
                                        }
                                        
                                        backupManager.backupVault(vault, VaultBackupManager.BackupReason.PLAYER_JOIN)
                                            .thenAccept(result -> {
                                                // A result that reports failure is logged here,
                                                // while a backup future that completes exceptionally
                                                // goes to the exceptionally handler instead.
                                                if (result.isSuccess()) {
                                                    if (playerVaultZ.isDebugMode()) {
                                                        logger.info("[DEBUG] Successfully created player-join backup for " + player.getName() + "'s vault " + vaultNumber);
                                                    }
                                                } else {
                                                    logger.warning("Failed to create player-join backup: " + result.getMessage());
                                                }
                                            })
                                            .exceptionally(throwable -> {
                                                logger.warning("Failed to create player-join backup for " + player.getName() + "'s vault " + vaultNumber + ": " + throwable.getMessage());
                                                // Returning null completes the chain normally so the
                                                // failure is not rethrown.
                                                return null;
                                            });
                                    } else {
                                        if (playerVaultZ.isDebugMode()) {
                                            logger.info("[DEBUG] Skipping player-join backup for vault " + vaultNumber + " (vault is null or empty)");
                                        }
                                    }
                                }).exceptionally(throwable -> {
                                    logger.warning("Failed to load vault " + vaultNumber + " for the player-join backup of " + player.getName() + ": " + throwable.getMessage());
                                    return null;
                                });
                            }
                        }
                        
                        // This may print before any load finishes and counts pages tried, not
                        // backups made; with maxPages 0 or below, nothing is logged.
                        if (pagesToBackup > 0) {
                            logger.info("Initiated player-join backup for " + player.getName() + " (" + pagesToBackup + " vaults)");
                        }
                    }
                } catch (Exception e) {
                    // This only catches exceptions thrown while scheduling the page work. Failures
                    // inside the futures, a failed load included, are logged by their own handlers.
                    logger.warning("Error during player-join backup for " + player.getName() + ": " + e.getMessage());
                }
            });
        }
    }
    
}
