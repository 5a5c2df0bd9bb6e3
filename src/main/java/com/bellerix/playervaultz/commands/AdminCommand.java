/*
 * Serves the /pvadmin admin command. onCommand lowercases the first argument and passes the sender
 * and the full argument array to one handler, and the security subcommand routes again on the
 * second argument. Handlers check a permission and the argument count, resolve the target through
 * getPlayerUUID, then call the plugin's vault, storage, backup, permission or security managers
 * and report back in colored chat messages. Vault loads, backups and restores return futures, so
 * those handlers return at once and their results are sent later from the future callbacks. The
 * class keeps no state beyond the plugin reference, and every handler returns true, so the server
 * never prints the command's own usage line.
 */
package com.bellerix.playervaultz.commands;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.backup.BackupSelectionGUI;
import com.bellerix.playervaultz.backup.VaultBackupManager;
import com.bellerix.playervaultz.backup.VaultRestoreGUI;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.bellerix.playervaultz.security.AuditLogger;
import com.bellerix.playervaultz.security.ItemValidator;
import com.bellerix.playervaultz.security.RateLimiter;
import com.bellerix.playervaultz.security.VaultSecurityManager;
import com.bellerix.playervaultz.util.DebugUtil;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /pvadmin command and all administrative subcommands.
 */
public class AdminCommand implements CommandExecutor {
    
    /**
     * Upper bound checked by parseVaultNumber, which only handleBackup calls. The restore,
     * listbackups, restoregui and debugitem handlers parse the vault with Integer.parseInt and
     * apply no range. For example, 1000 passes here and 1001 is rejected.
     */
    private static final int MAX_VAULT_NUMBER = 1000;
    
    /**
     * Plugin instance through which every handler reaches the managers, the logger, the
     * description and the server; it is set once in the constructor.
     */
    private final PlayerVaultZ plugin;
    
    public AdminCommand(PlayerVaultZ plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Routes on the first argument. With no arguments it prints the help list and stops. The help
     * list omits confirm-restoreall, which the restoreall warning tells the admin to type, and
     * names only stats, level and reset under security, although audit and violations are routed
     * too.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Component.text("PlayerVaultZ Admin Commands:").color(NamedTextColor.GOLD));
            sender.sendMessage(Component.text("  /pvadmin reload - Reload plugin configuration").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin info - Show plugin information").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin refresh - Refresh GUI for all players").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin clearcache - Clear permission cache").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin backup <player> <vault> - Backup a player's vault").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin backupall <player> - Backup all of a player's vaults").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin restore <player> <vault> <backup> - Restore from backup").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin restoreall <player> [timestamp] - Restore all player vaults").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin listbackups <player> <vault> - List available backups").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin restoregui <player> <vault> [backup] - Open restore GUI").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin debug [on|off] - Toggle debug mode").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin debugitem <player> <vault> <slot> - Debug specific item").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin security <stats|level|reset> - Security system commands").color(NamedTextColor.YELLOW));
            return true;
        }
        
        // Only the subcommand name is lowercased, so RELOAD and reload match alike. Later
        // arguments reach the handlers as typed, and because args[0] stays in the array, each
        // handler reads its own parameters from index 1 onward.
        String subCommand = args[0].toLowerCase();
        
        // Route to appropriate handler
        switch (subCommand) {
            case "reload":
                return handleReload(sender);
            case "info":
                return handleInfo(sender);
            case "refresh":
                return handleRefresh(sender);
            case "clearcache":
                return handleClearCache(sender);
            case "backup":
                return handleBackup(sender, args);
            case "backupall":
                return handleBackupAll(sender, args);
            case "restore":
                return handleRestore(sender, args);
            case "restoreall":
                return handleRestoreAll(sender, args, false);
            // This is the same handler as restoreall, but with confirmed set, which skips the
            // warning and runs the restore. No pending confirmation is stored anywhere, so this
            // case acts on its own arguments whether or not restoreall was typed first.
            case "confirm-restoreall":
                return handleRestoreAll(sender, args, true);
            case "listbackups":
                return handleListBackups(sender, args);
            case "restoregui":
                return handleRestoreGUI(sender, args);
            case "debug":
                return handleDebug(sender, args);
            case "debugitem":
                return handleDebugItem(sender, args);
            case "security":
                return handleSecurity(sender, args);
            // An unknown name still returns true, so the sender sees only this message and not the
            // usage text from the plugin description.
            default:
                sender.sendMessage(Component.text("Unknown subcommand: " + subCommand).color(NamedTextColor.RED));
                return true;
        }
    }
    
    /**
     * Handle the reload subcommand.
     */
    private boolean handleReload(CommandSender sender) {
        // Reload uses its own permission node, separate from playervaultz.admin, which guards most
        // other subcommands.
        if (!sender.hasPermission("playervaultz.reload")) {
            sender.sendMessage(Component.text("You don't have permission to reload the plugin!").color(NamedTextColor.RED));
            return true;
        }
        
        // Any exception thrown by reloadPlugin is caught and its message is relayed. An exception
        // with no message prints as the word null, because string concatenation turns a null into
        // that text.
        try {
            plugin.reloadPlugin();
            sender.sendMessage(Component.text("Plugin configuration reloaded successfully!").color(NamedTextColor.GREEN));
        } catch (Exception e) {
            sender.sendMessage(Component.text("Failed to reload configuration: " + e.getMessage()).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle the info subcommand.
     */
    private boolean handleInfo(CommandSender sender) {
        // Info has its own node, playervaultz.info, so it can be granted without admin rights.
        if (!sender.hasPermission("playervaultz.info")) {
            sender.sendMessage(Component.text("You don't have permission to view plugin info!").color(NamedTextColor.RED));
            return true;
        }
        
        sender.sendMessage(Component.text("PlayerVaultZ Plugin Information:").color(NamedTextColor.GOLD));
        sender.sendMessage(Component.text("  Version: " + plugin.getDescription().getVersion()).color(NamedTextColor.YELLOW));
        // getAuthors returns a list, so the line shows the list's toString form, with square
        // brackets and commas between the names.
        sender.sendMessage(Component.text("  Author: " + plugin.getDescription().getAuthors()).color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Debug Mode: " + plugin.isDebugMode()).color(NamedTextColor.YELLOW));
        
        return true;
    }
    
    /**
     * Handle the refresh subcommand.
     */
    private boolean handleRefresh(CommandSender sender) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to refresh GUIs!").color(NamedTextColor.RED));
            return true;
        }
        
        try {
            // refreshAllOpenGUIs returns the number of GUIs it refreshed, and that count is echoed
            // back. A thrown exception skips the success line and shows the failure message
            // instead.
            int refreshed = plugin.getVaultManager().refreshAllOpenGUIs();
            sender.sendMessage(Component.text("Refreshed " + refreshed + " open vault GUIs!").color(NamedTextColor.GREEN));
        } catch (Exception e) {
            sender.sendMessage(Component.text("Failed to refresh GUIs: " + e.getMessage()).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle the clearcache subcommand.
     */
    private boolean handleClearCache(CommandSender sender) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to clear the permission cache!").color(NamedTextColor.RED));
            return true;
        }
        
        // The caches are cleared before the refresh, so any cache lookups made while GUIs are
        // rebuilt find the caches already empty. If clearAllCaches throws, no refresh happens and
        // only the failure message is sent.
        try {
            // Clear all permission caches
            plugin.getPermissionManager().clearAllCaches();
            
            // Refresh all open GUIs to reflect permission changes
            int refreshed = plugin.getVaultManager().refreshAllOpenGUIs();
            
            sender.sendMessage(Component.text("Permission cache cleared successfully!").color(NamedTextColor.GREEN));
            sender.sendMessage(Component.text("Refreshed " + refreshed + " open vault GUIs").color(NamedTextColor.YELLOW));
        } catch (Exception e) {
            sender.sendMessage(Component.text("Failed to clear cache: " + e.getMessage()).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle single vault backup command.
     */
    private boolean handleBackup(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to create backups!").color(NamedTextColor.RED));
            return true;
        }
        
        // args[0] is backup, so the player and the vault need at least three elements. Any extra
        // arguments are ignored.
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /pvadmin backup <player> <vault>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        String vaultNumberStr = args[2];
        
        // Parse vault number
        int vaultNumber = parseVaultNumber(vaultNumberStr);
        // parseVaultNumber folds bad text and out-of-range values into the same -1, so abc, 0 and
        // 1001 all get this one message.
        if (vaultNumber == -1) {
            sender.sendMessage(Component.text("Invalid vault number. Must be between 1 and " + MAX_VAULT_NUMBER).color(NamedTextColor.RED));
            return true;
        }
        
        // Get player UUID
        UUID playerUUID = getPlayerUUID(playerName);
        // getPlayerUUID accepts either a name or a UUID string. A null result covers an unknown
        // UUID and a name that has never joined the server.
        if (playerUUID == null) {
            sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
            return true;
        }
        
        // Load vault first, then backup
        plugin.getVaultManager().getOrCreateVault(playerUUID, vaultNumber).thenCompose(vault -> {
            // Because the vault comes from getOrCreateVault, a vault number with nothing stored
            // yet is created and then backed up rather than reported missing. thenCompose flattens
            // the nested future, so the next stage receives the backup result itself rather than a
            // future of it.
            return plugin.getBackupManager().backupVault(vault, VaultBackupManager.BackupReason.MANUAL);
        }).thenAccept(result -> {
            // result carries a success flag and a message from the backup manager, and both
            // branches relay that message unchanged.
            if (result.isSuccess()) {
                sender.sendMessage(Component.text("Backup created: " + result.getMessage()).color(NamedTextColor.GREEN));
            } else {
                sender.sendMessage(Component.text("Backup failed: " + result.getMessage()).color(NamedTextColor.RED));
            }
        }).exceptionally(throwable -> {
            // Reached when the vault load or the backup future completes exceptionally. The
            // throwable here may be a CompletionException wrapping the original cause, so its
            // message can include the wrapped exception's class name.
            sender.sendMessage(Component.text("Backup failed: " + throwable.getMessage()).color(NamedTextColor.RED));
            // Returning null completes the recovered stage with no value, and nothing reads that
            // value.
            return null;
        });
        
        // The sender hears nothing more until the future chain completes. At that point the backup
        // manager's result message, or the chain's failure, is relayed in green or red.
        return true;
    }
    
    /**
     * Handle restore command.
     */
    private boolean handleRestore(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to restore from backups!").color(NamedTextColor.RED));
            return true;
        }
        
        // Needs the player, the vault and the backup file name after restore; any extra arguments
        // are ignored.
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /pvadmin restore <player> <vault> <backup-filename>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        String vaultNumberStr = args[2];
        String backupFileName = args[3];
        
        try {
            // Parsed without parseVaultNumber, so any int, including 0 or negative numbers,
            // reaches the backup manager. Non-numeric text jumps to the NumberFormatException
            // catch below.
            int vaultNumber = Integer.parseInt(vaultNumberStr);
            
            UUID playerUUID = getPlayerUUID(playerName);
            if (playerUUID == null) {
                sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
                return true;
            }
            
            // The file name is passed exactly as typed. Whether it exists is decided by the backup
            // manager, which reports back through the result's success flag and message.
            plugin.getBackupManager().restoreVault(playerUUID, vaultNumber, backupFileName).thenAccept(result -> {
                if (result.isSuccess()) {
                    sender.sendMessage(Component.text("Vault restored: " + result.getMessage()).color(NamedTextColor.GREEN));
                } else {
                    sender.sendMessage(Component.text("Restore failed: " + result.getMessage()).color(NamedTextColor.RED));
                }
            }).exceptionally(throwable -> {
                sender.sendMessage(Component.text("Restore failed: " + throwable.getMessage()).color(NamedTextColor.RED));
                return null;
            });
            
        } catch (NumberFormatException e) {
            // This catch handles only the vault-number parse. Failures that the restore future
            // reports arrive through exceptionally above, after this method has already returned.
            sender.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle list backups command.
     */
    private boolean handleListBackups(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to list backups!").color(NamedTextColor.RED));
            return true;
        }
        
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /pvadmin listbackups <player> <vault>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        String vaultNumberStr = args[2];
        
        try {
            // As in restore, the vault number is parsed without a range check, so 0 or a negative
            // number is passed on to listBackups.
            int vaultNumber = Integer.parseInt(vaultNumberStr);
            
            UUID playerUUID = getPlayerUUID(playerName);
            if (playerUUID == null) {
                sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
                return true;
            }
            
            // listBackups is called directly rather than through a future, and its list is printed
            // below in the order it is returned.
            List<VaultBackupManager.BackupInfo> backups = plugin.getBackupManager().listBackups(playerUUID, vaultNumber);
            
            if (backups.isEmpty()) {
                sender.sendMessage(Component.text("No backups found for " + playerName + "'s vault " + vaultNumber).color(NamedTextColor.YELLOW));
                return true;
            }
            
            sender.sendMessage(Component.text("Backups for " + playerName + "'s vault " + vaultNumber + ":").color(NamedTextColor.GOLD));
            for (VaultBackupManager.BackupInfo backup : backups) {
                // Each line shows the file name, the backup reason, the size from formatFileSize
                // and the creation time as year-month-day hours:minutes. For example, a backup of
                // 1536 bytes shows its size as 1.5 KB.
                sender.sendMessage(Component.text("  " + backup.getFileName() + " (" + backup.getReason() + ", " + 
                    formatFileSize(backup.getFileSize()) + ", " +
                    backup.getCreated().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + ")")
                    .color(NamedTextColor.YELLOW));
            }
            
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle backup all vaults command.
     */
    private boolean handleBackupAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to create backups!").color(NamedTextColor.RED));
            return true;
        }
        
        // Only the player is needed here, because backupall takes every vault the storage manager
        // lists for that player.
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /pvadmin backupall <player>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        UUID playerUUID = getPlayerUUID(playerName);
        if (playerUUID == null) {
            sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
            return true;
        }
        
        // Get all vault numbers for this player
        plugin.getStorageManager().getPlayerVaults(playerUUID).thenAccept(vaultNumbers -> {
            // getPlayerVaults yields the vault numbers stored for the player. Its size fixes how
            // many callbacks must finish before the summary line is sent.
            int totalVaults = vaultNumbers.size();
            // An empty list ends the command here with a notice, so the loop never runs and no
            // summary is sent.
            if (totalVaults == 0) {
                sender.sendMessage(Component.text("No vaults found for player " + playerName).color(NamedTextColor.YELLOW));
                return;
            }
            
            sender.sendMessage(Component.text("Starting backup of " + totalVaults + " vaults for " + playerName + "...").color(NamedTextColor.YELLOW));
            
            // Track completion of all backups
            java.util.concurrent.atomic.AtomicInteger completed = new java.util.concurrent.atomic.AtomicInteger(0);
            // completed and failed split the outcomes between them, while finished counts both.
            // Atomic counters keep each increment whole when callbacks run at the same time.
            java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger(0);
            java.util.concurrent.atomic.AtomicInteger finished = new java.util.concurrent.atomic.AtomicInteger(0);
            
            // Each vault's backup runs on its own future, and the callbacks may finish in any
            // order. A load or backup that fails counts as failed. The summary is sent once, from
            // the callback that brings the finished count up to the vault count taken when the
            // list arrived.
            for (Integer vaultNumber : vaultNumbers) {
                // This is the same load-then-backup chain as the single backup. Every vault's
                // chain is started in the loop without waiting for the one before it.
                plugin.getVaultManager().getOrCreateVault(playerUUID, vaultNumber).thenCompose(vault -> {
                    return plugin.getBackupManager().backupVault(vault, VaultBackupManager.BackupReason.MANUAL);
                }).whenComplete((result, error) -> {
                    // whenComplete receives either a result or an error. When error is set, result
                    // is null, so the error test must come first; the short-circuiting && then
                    // never reads result.
                    if (error == null && result.isSuccess()) {
                        completed.incrementAndGet();
                    } else {
                        failed.incrementAndGet();
                    }
                    
                    // Check if all backups are complete
                    int total = finished.incrementAndGet();
                    // Only one callback sees the last count. For example, with 3 vaults, the third
                    // callback to finish sees 3 and prints a line such as "2 successful, 1 failed
                    // out of 3 vaults".
                    if (total == totalVaults) {
                        // The summary is green only when every vault succeeded, and a single
                        // failure turns it yellow. The counts are read here, after the last
                        // increment has run.
                        sender.sendMessage(Component.text(String.format("Backup completed: %d successful, %d failed out of %d vaults",
                            completed.get(), failed.get(), totalVaults)).color(completed.get() == totalVaults ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                    }
                });
            }
        });
        
        // Returns as soon as the vault list is requested. The start notice and the summary arrive
        // later from the callbacks.
        return true;
    }
    
    /**
     * Handle restore all vaults command. Unconfirmed, it only asks for the confirmation;
     * confirmed, it restores every vault of the player from its backups at the timestamp, or at
     * the newest restore point when none is given.
     */
    private boolean handleRestoreAll(CommandSender sender, String[] args, boolean confirmed) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to restore from backups!").color(NamedTextColor.RED));
            return true;
        }
        
        // The timestamp is optional, and only the player name is required.
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /pvadmin restoreall <player> [timestamp]").color(NamedTextColor.RED));
            sender.sendMessage(Component.text("Example: /pvadmin restoreall Steve 2024-01-15_14-30").color(NamedTextColor.GRAY));
            return true;
        }
        
        String playerName = args[1];
        // A third argument is taken as the timestamp exactly as typed. Its format is not checked
        // here.
        String timestamp = args.length > 2 ? args[2] : null;
        
        UUID playerUUID = getPlayerUUID(playerName);
        if (playerUUID == null) {
            sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
            return true;
        }
        
        if (confirmed) {
            // Restore points are fetched even when a timestamp was given, but in that case they
            // are not used.
            List<String> restorePoints = plugin.getBackupManager().getRestorePoints(playerUUID);
            // This empty check applies only when no timestamp was given. A typed timestamp goes
            // straight to the manager even if the list of restore points is empty.
            if (timestamp == null && restorePoints.isEmpty()) {
                sender.sendMessage(Component.text("No backups found for " + playerName).color(NamedTextColor.YELLOW));
                return true;
            }
            // With no timestamp, the first entry of getRestorePoints is used. For example, if the
            // list is [A, B], all vaults are restored at point A. The result message is green on
            // success and red otherwise.
            plugin.getBackupManager().restoreAllVaults(playerUUID, timestamp != null ? timestamp : restorePoints.get(0))
                .thenAccept(result -> sender.sendMessage(Component.text(result.getMessage())
                    .color(result.isSuccess() ? NamedTextColor.GREEN : NamedTextColor.RED)));
            return true;
        }
        
        // Confirmation to prevent accidental data loss
        sender.sendMessage(Component.text("\u26a0 WARNING: This will overwrite ALL vaults for " + playerName + "!").color(NamedTextColor.RED));
        // The echoed command repeats the player name and, only when one was given, the timestamp,
        // so typing it runs the confirmed path with the same target.
        sender.sendMessage(Component.text("Type '/pvadmin confirm-restoreall " + playerName + 
            (timestamp != null ? " " + timestamp : "") + "' to proceed").color(NamedTextColor.YELLOW));
        
        return true;
    }
    
    /**
     * Handle restore GUI command - opens the visual restore interface for admins
     */
    private boolean handleRestoreGUI(CommandSender sender, String[] args) {
        // Pattern-matching instanceof binds player only when the sender is a player. The GUI needs
        // a player to open for, so the console is turned away before the permission check.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players!").color(NamedTextColor.RED));
            return true;
        }
        
        if (!player.hasPermission("playervaultz.admin")) {
            player.sendMessage(Component.text("You don't have permission to open restore GUIs!").color(NamedTextColor.RED));
            return true;
        }
        
        // The vault is required. The backup file name is optional, and it decides which of the two
        // GUIs opens.
        if (args.length < 3) {
            player.sendMessage(Component.text("Usage: /pvadmin restoregui <player> <vault> [backup-filename]").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        String vaultNumberStr = args[2];
        String backupFileName = args.length > 3 ? args[3] : null;
        
        try {
            // As in the other handlers, the vault number is parsed without a range check.
            int vaultNumber = Integer.parseInt(vaultNumberStr);
            
            UUID playerUUID = getPlayerUUID(playerName);
            if (playerUUID == null) {
                player.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
                return true;
            }
            
            // Get available backups
            List<VaultBackupManager.BackupInfo> backups = plugin.getBackupManager().listBackups(playerUUID, vaultNumber);
            
            // Backups are listed before any GUI opens. With none, neither the restore GUI nor the
            // selection GUI is built.
            if (backups.isEmpty()) {
                player.sendMessage(Component.text("No backups found for " + playerName + "'s vault " + vaultNumber).color(NamedTextColor.RED));
                return true;
            }
            
            // If specific backup filename provided, validate it exists
            VaultBackupManager.BackupInfo selectedBackup = null;
            // The typed name must equal a listed file name exactly, case included, and the loop
            // stops at the first match.
            if (backupFileName != null) {
                for (VaultBackupManager.BackupInfo backup : backups) {
                    if (backup.getFileName().equals(backupFileName)) {
                        selectedBackup = backup;
                        break;
                    }
                }
                
                // On no match, every available file name is listed so that the admin can retype
                // one of them.
                if (selectedBackup == null) {
                    player.sendMessage(Component.text("Backup not found: " + backupFileName).color(NamedTextColor.RED));
                    player.sendMessage(Component.text("Available backups:").color(NamedTextColor.YELLOW));
                    for (VaultBackupManager.BackupInfo backup : backups) {
                        player.sendMessage(Component.text("  - " + backup.getFileName()).color(NamedTextColor.GRAY));
                    }
                    return true;
                }
                
                // Open GUI directly with selected backup
                VaultRestoreGUI restoreGUI = VaultRestoreGUI.fromBackupFile(plugin, player, playerUUID, vaultNumber, selectedBackup, false);
                // A null from fromBackupFile is reported as a load failure instead of being
                // opened.
                if (restoreGUI != null) {
                    restoreGUI.open();
                    player.sendMessage(Component.text("Opening restore GUI for backup: " + selectedBackup.getFileName()).color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("Failed to load backup for restore GUI").color(NamedTextColor.RED));
                }
            } else {
                // No backup given - open selection GUI first
                BackupSelectionGUI selectionGUI = new BackupSelectionGUI(plugin, player, playerUUID, vaultNumber, backups);
                // The list fetched above is handed to the selection GUI, together with the admin,
                // the target player's UUID and the vault number.
                selectionGUI.open();
                player.sendMessage(Component.text("Backup selection GUI opened - choose which backup to restore from!").color(NamedTextColor.GREEN));
            }
            
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr).color(NamedTextColor.RED));
        } catch (Exception e) {
            // This broader catch covers any other exception thrown while listing backups or while
            // building or opening either GUI.
            player.sendMessage(Component.text("Error opening restore GUI: " + e.getMessage()).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle the debug toggle command.
     */
    private boolean handleDebug(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to use debug commands!").color(NamedTextColor.RED));
            return true;
        }
        
        // With no argument the current state is flipped. The message negates the value read before
        // the flip, which equals the new state: if debug was on, it becomes off and Debug mode
        // disabled is shown in yellow.
        if (args.length < 2) {
            // Toggle current state
            boolean currentDebugMode = plugin.isDebugMode();
            plugin.setDebugMode(!currentDebugMode);
            sender.sendMessage(Component.text("Debug mode " + (!currentDebugMode ? "enabled" : "disabled"))
                .color(!currentDebugMode ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            return true;
        }
        
        // Because of the lowercasing, the accepted words work in any case. The words on, true and
        // enable turn debug on, and off, false and disable turn it off.
        String toggle = args[1].toLowerCase();
        switch (toggle) {
            case "on", "true", "enable" -> {
                plugin.setDebugMode(true);
                sender.sendMessage(Component.text("Debug mode enabled").color(NamedTextColor.GREEN));
            }
            case "off", "false", "disable" -> {
                plugin.setDebugMode(false);
                sender.sendMessage(Component.text("Debug mode disabled").color(NamedTextColor.YELLOW));
            }
            // Any other word changes nothing and prints the usage together with the current state.
            default -> {
                sender.sendMessage(Component.text("Usage: /pvadmin debug [on|off]").color(NamedTextColor.RED));
                sender.sendMessage(Component.text("Current debug mode: " + (plugin.isDebugMode() ? "enabled" : "disabled")).color(NamedTextColor.GRAY));
            }
        }
        
        return true;
    }
    
    /**
     * Handle the debugitem command.
     */
    private boolean handleDebugItem(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to debug items!").color(NamedTextColor.RED));
            return true;
        }
        
        // Needs the player, the vault and the slot after debugitem.
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /pvadmin debugitem <player> <vault> <slot>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[1];
        String vaultStr = args[2];
        String slotStr = args[3];
        
        try {
            // Both numbers must parse. A failure in either one gives the single generic message
            // below, which does not say which argument was bad.
            int vaultNumber = Integer.parseInt(vaultStr);
            int slot = Integer.parseInt(slotStr);
            
            // Get player UUID
            UUID playerUUID = getPlayerUUID(playerName);
            if (playerUUID == null) {
                sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
                return true;
            }
            
            // Load vault through VaultManager
            plugin.getVaultManager().getVault(playerUUID, vaultNumber).thenAccept(vault -> {
                // getVault is used here, and a null result is reported as a missing vault instead
                // of being created.
                if (vault == null) {
                    sender.sendMessage(Component.text("Vault not found: " + playerName + "'s vault " + vaultNumber).color(NamedTextColor.RED));
                    return;
                }
                
                // Get the page and item
                VaultPage page = vault.getPage(1);
                // Only page 1 is read, so the slot number counts within that page alone.
                if (page == null) {
                    sender.sendMessage(Component.text("Vault page not found").color(NamedTextColor.RED));
                    return;
                }
                
                ItemStack[] items = page.getItems();
                // Slots are 1-based. For a page of 27 items, 1 through 27 are valid, while 0 and
                // 28 are rejected and the valid range is echoed back.
                if (slot < 1 || slot > items.length) {
                    sender.sendMessage(Component.text("Invalid slot number: " + slot + " (valid: 1-" + items.length + ")").color(NamedTextColor.RED));
                    return;
                }
                
                ItemStack item = items[slot - 1]; // Convert to 0-based index
                // The item is written to the server log through DebugUtil rather than sent to the
                // sender. The formatted prefix records the player, vault and slot that were asked
                // for.
                DebugUtil.logItem(plugin.getLogger(), plugin, 
                    String.format("[CMD] /pvadmin debugitem player=%s vault=%d slot=%d", playerName, vaultNumber, slot), 
                    item);
                
                // The sender gets only a confirmation, because the details are in the plugin log.
                sender.sendMessage(Component.text("Debug information logged for " + playerName + "'s vault " + vaultNumber + " slot " + slot).color(NamedTextColor.GREEN));
            });
            
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid number in arguments").color(NamedTextColor.RED));
        } catch (Exception e) {
            // The try covers only the synchronous part of this handler. Exceptions thrown inside
            // the thenAccept callback do not reach these catch blocks.
            sender.sendMessage(Component.text("Error debugging item: " + e.getMessage()).color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Handle the security subcommand.
     */
    private boolean handleSecurity(CommandSender sender, String[] args) {
        // This admin check is the only permission test for all security subcommands. The
        // sub-handlers below do not check permissions again.
        if (!sender.hasPermission("playervaultz.admin")) {
            sender.sendMessage(Component.text("You don't have permission to use security commands!").color(NamedTextColor.RED));
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(Component.text("Security Commands:").color(NamedTextColor.GOLD));
            sender.sendMessage(Component.text("  /pvadmin security stats - Show security statistics").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin security level <player> <level> - Set security level for player").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin security reset <player> - Reset rate limits for player").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin security audit <player> [lines] - Show audit log for player").color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("  /pvadmin security violations [recent] - Show security violations").color(NamedTextColor.YELLOW));
            return true;
        }
        
        // The security subcommand is args[1], and its handlers read their own parameters from
        // args[2] onward.
        String securitySubCommand = args[1].toLowerCase();
        
        // Route to appropriate security handler
        switch (securitySubCommand) {
            case "stats":
                return handleSecurityStats(sender);
            case "level":
                return handleSecurityLevel(sender, args);
            case "reset":
                return handleSecurityReset(sender, args);
            case "audit":
                return handleSecurityAudit(sender, args);
            case "violations":
                return handleSecurityViolations(sender, args);
            default:
                sender.sendMessage(Component.text("Unknown security subcommand: " + securitySubCommand).color(NamedTextColor.RED));
                return true;
        }
    }
    
    /**
     * Handle security stats command.
     */
    private boolean handleSecurityStats(CommandSender sender) {
        // Stats alone checks isInitialized before using the security manager. The other security
        // handlers only check the manager for null.
        if (!plugin.isInitialized()) {
            sender.sendMessage(Component.text("Plugin not fully initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        VaultSecurityManager securityManager = plugin.getSecurityManager();
        if (securityManager == null) {
            sender.sendMessage(Component.text("Security system not initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        sender.sendMessage(Component.text("=== PlayerVaultZ Security Statistics ===").color(NamedTextColor.GOLD));
        
        // All figures below come from this one SecurityStats object, which also holds the
        // rate-limit and validation stats read further down.
        VaultSecurityManager.SecurityStats securityStats = securityManager.getSecurityStats();
        
        // Overall security info
        sender.sendMessage(Component.text("Overall Security:").color(NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  Status: " + (securityStats.isEnabled() ? "ENABLED" : "DISABLED"))
            .color(securityStats.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(Component.text("  Level: " + securityStats.getSecurityLevel()).color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Total Checks: " + securityStats.getTotalSecurityChecks()).color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Blocked Actions: " + securityStats.getBlockedActions()).color(NamedTextColor.YELLOW));
        
        // Rate limiting stats
        RateLimiter.RateLimitStats rateLimitStats = securityStats.getRateLimitStats();
        sender.sendMessage(Component.text("Rate Limiting:").color(NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  Total Checks: " + rateLimitStats.getTotalChecks()).color(NamedTextColor.YELLOW));
        // The denial rate is treated as a fraction and multiplied by 100 for display, so 0.0425
        // shows as 4.25%.
        sender.sendMessage(Component.text("  Denied Requests: " + rateLimitStats.getDeniedRequests() + 
            " (" + String.format("%.2f%%", rateLimitStats.getDenialRate() * 100) + ")").color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Active Buckets: " + rateLimitStats.getActiveBuckets()).color(NamedTextColor.YELLOW));
        
        // Validation stats
        ItemValidator.ValidationStats validationStats = securityStats.getValidationStats();
        sender.sendMessage(Component.text("Item Validation:").color(NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  Total Validations: " + validationStats.getTotalValidations()).color(NamedTextColor.YELLOW));
        // The block rate is scaled the same way, so 0.1 shows as 10.00%.
        sender.sendMessage(Component.text("  Blocked Items: " + validationStats.getBlockedItems() + 
            " (" + String.format("%.2f%%", validationStats.getBlockRate() * 100) + ")").color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Enchantment Violations: " + validationStats.getEnchantmentViolations()).color(NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("  Material Violations: " + validationStats.getMaterialViolations()).color(NamedTextColor.YELLOW));
        
        return true;
    }
    
    /**
     * Handle security level command.
     */
    private boolean handleSecurityLevel(CommandSender sender, String[] args) {
        // args[1] is level, so the player and the level sit at indexes 2 and 3, which makes four
        // elements the minimum.
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /pvadmin security level <player> <level>").color(NamedTextColor.RED));
            sender.sendMessage(Component.text("Levels: RELAXED, BALANCED, STRICT, MAXIMUM").color(NamedTextColor.GRAY));
            return true;
        }
        
        String playerName = args[2];
        // Uppercasing lets strict match the STRICT constant. valueOf throws
        // IllegalArgumentException for any name that is not a constant, and that exception is
        // caught just below.
        String levelName = args[3].toUpperCase();
        
        VaultSecurityManager.SecurityLevel level;
        try {
            level = VaultSecurityManager.SecurityLevel.valueOf(levelName);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Component.text("Invalid security level: " + levelName).color(NamedTextColor.RED));
            sender.sendMessage(Component.text("Valid levels: RELAXED, BALANCED, STRICT, MAXIMUM").color(NamedTextColor.GRAY));
            return true;
        }
        
        // The level is checked before the player lookup, so a bad level is reported even when the
        // player is also unknown.
        UUID playerUUID = getPlayerUUID(playerName);
        if (playerUUID == null) {
            sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
            return true;
        }
        
        VaultSecurityManager securityManager = plugin.getSecurityManager();
        if (securityManager == null) {
            sender.sendMessage(Component.text("Security system not initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        // The level is applied to the resolved UUID, which may belong to a player who is currently
        // offline.
        securityManager.setPlayerSecurityLevel(playerUUID, level);
        sender.sendMessage(Component.text("Set security level for " + playerName + " to " + level).color(NamedTextColor.GREEN));
        
        return true;
    }
    
    /**
     * Handle security reset command.
     */
    private boolean handleSecurityReset(CommandSender sender, String[] args) {
        // args[1] is reset, so the player name is read from args[2].
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /pvadmin security reset <player>").color(NamedTextColor.RED));
            return true;
        }
        
        String playerName = args[2];
        UUID playerUUID = getPlayerUUID(playerName);
        if (playerUUID == null) {
            sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
            return true;
        }
        
        VaultSecurityManager securityManager = plugin.getSecurityManager();
        if (securityManager == null) {
            sender.sendMessage(Component.text("Security system not initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        securityManager.resetPlayerLimits(playerUUID);
        sender.sendMessage(Component.text("Reset rate limits for " + playerName).color(NamedTextColor.GREEN));
        
        return true;
    }
    
    /**
     * Handle security audit command.
     */
    private boolean handleSecurityAudit(CommandSender sender, String[] args) {
        // The player is optional. Without one, playerUUID stays null and getRecentAuditEntries is
        // called with null.
        String playerName = args.length > 2 ? args[2] : null;
        int lines = 10; // Default
        
        if (args.length > 3) {
            try {
                // The count is parsed and then clamped. For example, 500 becomes 100, while 0 and
                // -3 become 1. Without a fourth argument the default of 10 stays.
                lines = Integer.parseInt(args[3]);
                lines = Math.min(Math.max(lines, 1), 100); // Limit between 1 and 100
            } catch (NumberFormatException e) {
                // A bad count stops the command before the security manager or the player is
                // looked up.
                sender.sendMessage(Component.text("Invalid number of lines: " + args[3]).color(NamedTextColor.RED));
                return true;
            }
        }
        
        VaultSecurityManager securityManager = plugin.getSecurityManager();
        if (securityManager == null) {
            sender.sendMessage(Component.text("Security system not initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        UUID playerUUID = null;
        if (playerName != null) {
            playerUUID = getPlayerUUID(playerName);
            if (playerUUID == null) {
                sender.sendMessage(Component.text("Player not found: " + playerName).color(NamedTextColor.RED));
                return true;
            }
        }
        
        // lines is passed as the number of entries requested, which is 10 unless a count was
        // given.
        List<AuditLogger.AuditEntry> auditEntries = securityManager.getRecentAuditEntries(playerUUID, lines);
        
        if (auditEntries.isEmpty()) {
            sender.sendMessage(Component.text("No audit entries found" + 
                (playerName != null ? " for " + playerName : "")).color(NamedTextColor.YELLOW));
            return true;
        }
        
        sender.sendMessage(Component.text("=== Recent Audit Log" + 
            (playerName != null ? " for " + playerName : "") + " ===").color(NamedTextColor.GOLD));
        
        for (AuditLogger.AuditEntry entry : auditEntries) {
            // Each line shows month-day and time to the second, without the year, followed by the
            // player, the action and the details.
            sender.sendMessage(Component.text("[" + entry.getTimestamp().format(
                java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")) + "] " +
                entry.getPlayer() + " - " + entry.getAction() + ": " + entry.getDetails())
                .color(NamedTextColor.GRAY));
        }
        
        return true;
    }
    
    /**
     * Handle security violations command.
     */
    private boolean handleSecurityViolations(CommandSender sender, String[] args) {
        // Only the word recent, in any case, narrows the list. Any other third argument shows all
        // violations, and so does leaving it out.
        boolean recentOnly = args.length > 2 && args[2].equalsIgnoreCase("recent");
        
        VaultSecurityManager securityManager = plugin.getSecurityManager();
        if (securityManager == null) {
            sender.sendMessage(Component.text("Security system not initialized!").color(NamedTextColor.RED));
            return true;
        }
        
        List<AuditLogger.SecurityViolationEntry> violations = 
            securityManager.getSecurityViolations(recentOnly);
        
        if (violations.isEmpty()) {
            sender.sendMessage(Component.text("No security violations found" + 
                (recentOnly ? " recently" : "")).color(NamedTextColor.GREEN));
            return true;
        }
        
        sender.sendMessage(Component.text("=== Security Violations" + 
            (recentOnly ? " (Recent)" : "") + " ===").color(NamedTextColor.RED));
        
        for (AuditLogger.SecurityViolationEntry violation : violations) {
            // Uses the same month-day and time format as the audit log, but every line is shown in
            // red.
            sender.sendMessage(Component.text("[" + violation.getTimestamp().format(
                java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")) + "] " +
                violation.getPlayer() + " - " + violation.getType() + ": " + violation.getDetails())
                .color(NamedTextColor.RED));
        }
        
        return true;
    }
    
    /**
     * Parse and validate vault number.
     * @param vaultNumberStr The vault number string
     * @return Valid vault number or -1 if invalid
     */
    private int parseVaultNumber(String vaultNumberStr) {
        // For example, 12 returns 12, 1000 returns 1000, while 0, 1001 and abc all return -1.
        try {
            int vaultNumber = Integer.parseInt(vaultNumberStr);
            // -1 serves as the error value because valid vault numbers start at 1, so it can never
            // be mistaken for a real vault.
            if (vaultNumber < 1 || vaultNumber > MAX_VAULT_NUMBER) {
                return -1;
            }
            return vaultNumber;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * Get player UUID from either player name or UUID string.
     * If given a UUID, verifies the player has played before.
     * 
     * @param playerName Player name or UUID string
     * @return Player UUID if found, null otherwise
     */
    private UUID getPlayerUUID(String playerName) {
        // First try to parse as UUID
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not in UUID form,
            // and that exception sends the lookup into the name branch in the catch.
            UUID uuid = UUID.fromString(playerName);
            // If it's a valid UUID format, verify the player is known
            OfflinePlayer player = plugin.getServer().getOfflinePlayer(uuid);
            // Only a player the server has seen before passes. A well-formed UUID of someone who
            // never joined falls through to the warning.
            if (player != null && player.hasPlayedBefore()) {
                return uuid;
            }
            // UUID format but player is unknown
            plugin.getLogger().warning("Admin attempted access with invalid UUID: " + playerName);
            // Returns null without retrying the text as a name, so an argument shaped like a UUID
            // never resolves as a name.
            return null;
        } catch (IllegalArgumentException e) {
            // Not a UUID, try as player name
            // For online players (exact name match)
            Player onlinePlayer = plugin.getServer().getPlayerExact(playerName);
            // An online player whose name matches the full argument is used first, and no partial
            // or prefix matching is done.
            if (onlinePlayer != null) {
                return onlinePlayer.getUniqueId();
            }
            
            // For offline players
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerName);
            // A name that matches no online player must belong to someone who has joined before.
            // Otherwise null is returned, the same as not found.
            return offlinePlayer != null && offlinePlayer.hasPlayedBefore() ? offlinePlayer.getUniqueId() : null;
        }
    }
    
    /**
     * Format file size in human readable format.
     */
    private String formatFileSize(long bytes) {
        // Uses 1024-based steps: 1023 shows as 1023 B, 1536 as 1.5 KB and 1048576 as 1.0 MB. There
        // is no larger unit, so 5 GiB shows as 5120.0 MB. String.format uses the default locale,
        // so the decimal separator may be a comma.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
    }
}
