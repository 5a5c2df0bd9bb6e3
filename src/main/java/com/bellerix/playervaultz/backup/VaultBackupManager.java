/*
 * Writes vault contents to timestamped YAML backup files (optionally gzip-compressed), lists and
 * prunes them, and writes a chosen backup back into a live vault. Each backup file is named from
 * the vault's safe id, the lowercased reason and a yyyy-MM-dd_HH-mm-ss stamp, and listing,
 * pruning, restore points and bulk restore all parse that name back rather than reading file
 * contents. backupVault is the single writer: it saves the file, records the backup time, stores a
 * content snapshot and trims old files, so the snapshots that detectItemLoss compares against only
 * refresh through it or on a first check. Settings are read from the plugin config in the
 * constructor, and a one-thread daemon scheduler is started there, which shutdown stops.
 */
package com.bellerix.playervaultz.backup;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.core.vault.VaultPage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Comprehensive backup system for PlayerVaultZ with automatic and on-demand backups.
 */
public class VaultBackupManager {
    
    private final Plugin plugin;
    private final Logger logger;
    /**
     * One daemon thread runs the scheduled task, so runs never overlap and the JVM can exit
     * without waiting for it.
     */
    private final ScheduledExecutorService scheduler;
    
    // Configuration loaded from config.yml
    private boolean enabled;
    /**
     * Read by both the scheduler setup and shouldBackup, which converts it to milliseconds.
     */
    private int intervalMinutes;
    private int maxBackups;
    private boolean compress;
    private Path backupFolder;
    private boolean backupOnClose;
    private boolean backupOnLossDetection;
    
    // Backup tracking
    private final Map<String, Long> lastBackupTime = new ConcurrentHashMap<>();
    /**
     * Per-vault history of flattened contents, capped at three entries by takeVaultSnapshot;
     * detectItemLoss compares against the last entry.
     */
    private final Map<String, List<ItemStack[]>> vaultSnapshots = new ConcurrentHashMap<>();
    
    /**
     * Zero-padded fields make these stamps sort as strings in time order; the pattern is 19
     * characters long, which backupTimestamp depends on.
     */
    private static final DateTimeFormatter BACKUP_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    
    /**
     * Configuration must load before startScheduledBackups, because scheduling reads enabled and
     * intervalMinutes.
     */
    public VaultBackupManager(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Threads are named so backup work can be told apart in thread dumps and logs.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "PlayerVaultZ-Backup");
            t.setDaemon(true);
            return t;
        });
        
        // Load configuration from config.yml
        loadConfiguration();
        
        // Start scheduled backups
        startScheduledBackups();
        
        logger.info("VaultBackupManager initialized - Enabled: " + enabled + ", Interval: " + intervalMinutes + "min");
    }
    
    /**
     * Load backup configuration from config.yml
     */
    private void loadConfiguration() {
        // Each setting falls back to the default given here when the key is absent, e.g. 30
        // minutes and 15 kept backups.
        this.enabled = plugin.getConfig().getBoolean("backup.enabled", true);
        this.intervalMinutes = plugin.getConfig().getInt("backup.triggers.scheduled.interval", 30);
        this.maxBackups = plugin.getConfig().getInt("backup.retention.max-backups", 15);
        this.compress = plugin.getConfig().getBoolean("backup.storage.compress", true);
        this.backupOnClose = plugin.getConfig().getBoolean("backup.triggers.vault-close.enabled", true);
        this.backupOnLossDetection = plugin.getConfig().getBoolean("backup.triggers.loss-detection.enabled", true);
        
        // Setup backup folder
        String folderName = plugin.getConfig().getString("backup.storage.folder", "backups");
        // The folder is relative to the plugin data folder, so a name like "backups" ends up
        // inside it.
        this.backupFolder = plugin.getDataFolder().toPath().resolve(folderName);
        
        try {
            // A failure is only logged, so later listing or writing in a missing folder fails with
            // its own IOException.
            Files.createDirectories(backupFolder);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create backup folder: " + backupFolder, e);
        }
        
        logger.info("Backup configuration loaded:");
        logger.info("  - Enabled: " + enabled);
        // The scheduled-enabled flag is read only for this log line; scheduling itself depends on
        // enabled and the interval.
        logger.info("  - Scheduled backups: " + plugin.getConfig().getBoolean("backup.triggers.scheduled.enabled", true) + " (every " + intervalMinutes + " minutes)");
        logger.info("  - Backup on vault close: " + backupOnClose);
        logger.info("  - Loss detection: " + backupOnLossDetection);
        logger.info("  - Restore GUI: " + plugin.getConfig().getBoolean("backup.restore.gui-enabled", true));
        logger.info("  - Max backups per vault: " + maxBackups);
        logger.info("  - Compression: " + compress);
    }
    
    /**
     * Reloads backup configuration
     */
    public void reloadConfiguration() {
        // Only the fields are refreshed; a task already scheduled keeps its old period, while
        // shouldBackup uses the new interval at once.
        loadConfiguration();
        logger.info("VaultBackupManager configuration reloaded");
    }
    
    /**
     * Starts scheduled automatic backups
     */
    private void startScheduledBackups() {
        // A zero or negative interval would be rejected by scheduleAtFixedRate, so no task is
        // scheduled in that case.
        if (!enabled || intervalMinutes <= 0) return;
        
        // The first run waits a full interval; with the default 30 the task fires at 30, 60, 90
        // minutes and so on.
        scheduler.scheduleAtFixedRate(this::performScheduledBackups, 
            intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }
    
    /**
     * Performs scheduled backups for all active vaults
     */
    private void performScheduledBackups() {
        // Rechecked on each run because a reload can turn the system off after the task was
        // scheduled.
        if (!enabled) return;
        
        try {
            logger.fine("Performing scheduled vault backups...");
            
            int backedUp = 0;
            // getActiveVaultIds returns an empty set, so this loop body does not run and the count
            // stays 0.
            for (String vaultId : getActiveVaultIds()) {
                if (shouldBackup(vaultId)) {
                    backedUp++;
                }
            }
            
            if (backedUp > 0) {
                logger.info("Scheduled backup completed: " + backedUp + " vaults backed up");
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during scheduled backup", e);
        }
    }
    
    /**
     * Creates a backup of a specific vault
     */
    public CompletableFuture<BackupResult> backupVault(Vault vault, BackupReason reason) {
        // Answers immediately with an already completed error rather than starting async work.
        if (!enabled) {
            return CompletableFuture.completedFuture(BackupResult.error("Backup system is disabled"));
        }
        
        // With no executor given, supplyAsync runs this on the common fork-join pool, not on the
        // backup scheduler thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String vaultId = vault.getIdentifier();
                // Second precision: two backups of one vault for the same reason in the same
                // second produce the same name, and the later write replaces the file.
                String timestamp = LocalDateTime.now().format(BACKUP_DATE_FORMAT);
                // listBackups builds its prefix as owner + ":" + number with ':' replaced the same
                // way, so the two agree only when the identifier has that form.
                String safeVaultId = vaultId.replace(":", "_"); // Safe filename
                // For owner U, vault 3 and VAULT_CLOSE this gives
                // "U_3_vault_close_<stamp>.yml.gz"; a multi-word reason adds underscores that
                // listBackups has to rejoin.
                String fileName = String.format("%s_%s_%s.%s", 
                    safeVaultId, reason.name().toLowerCase(), timestamp, 
                    compress ? "yml.gz" : "yml");
                
                Path backupFile = backupFolder.resolve(fileName);
                
                // Create backup configuration using YamlConfiguration
                YamlConfiguration backupConfig = new YamlConfiguration();
                
                // Vault metadata
                backupConfig.set("vault.owner", vault.getOwner().toString());
                backupConfig.set("vault.number", vault.getVaultNumber());
                backupConfig.set("vault.created", vault.getMetadata().getCreatedAt().toString());
                
                // Backup metadata
                backupConfig.set("backup.timestamp", LocalDateTime.now().toString());
                backupConfig.set("backup.reason", reason.name());
                backupConfig.set("backup.plugin-version", plugin.getDescription().getVersion());
                
                // Save all vault pages
                for (VaultPage page : vault.getPages()) {
                    int pageNumber = page.getPageNumber();
                    ItemStack[] contents = page.getItems();
                    
                    // Pages whose item array is null get no section, so a restore treats them as
                    // absent and empties them.
                    if (contents != null) {
                        backupConfig.set("pages." + pageNumber + ".contents", contents);
                        // Stored only for reading the file; restoreVault ignores it and uses the
                        // contents list.
                        backupConfig.set("pages." + pageNumber + ".item-count", countNonNullItems(contents));
                    }
                }
                
                // Backup metadata
                backupConfig.set("metadata.total-pages", vault.getPages().size());
                backupConfig.set("metadata.total-items", vault.getTotalItems());
                backupConfig.set("metadata.last-accessed", vault.getMetadata().getLastOpened().toString());
                backupConfig.set("metadata.access-count", vault.getMetadata().getTimesOpened());
                
                // Save to file
                if (compress) {
                    // The suffix chosen above must match this branch, because restoreVault picks
                    // the decoder from the ".gz" ending alone.
                    saveCompressedBackup(backupConfig, backupFile);
                } else {
                    backupConfig.save(backupFile.toFile());
                }
                
                // Update tracking
                lastBackupTime.put(vaultId, System.currentTimeMillis());
                // Tracking and the loss-detection baseline are updated only after the file is
                // written, so a failed save leaves the previous snapshot as the baseline; cleanup
                // then runs with the same safe id used in the name.
                takeVaultSnapshot(vaultId, vault);
                
                // Clean up old backups
                cleanupOldBackups(safeVaultId);
                
                // Any exception above, including from saving or pruning, is turned into an error
                // result instead of failing the future.
                debugLog("Created backup: " + fileName + " (reason: " + reason + ")");
                return BackupResult.success("Backup created: " + fileName);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to backup vault " + vault.getIdentifier(), e);
                return BackupResult.error("Backup failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * Restores a vault from a backup file
     */
    public CompletableFuture<RestoreResult> restoreVault(UUID owner, int vaultNumber, String backupFileName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The name is resolved directly against the backup folder; a bare name such as one
                // from listBackups lands inside it.
                Path backupFile = backupFolder.resolve(backupFileName);
                if (!Files.exists(backupFile)) {
                    return RestoreResult.error("Backup file not found: " + backupFileName);
                }
                
                // Load backup data using YamlConfiguration
                YamlConfiguration backupConfig;
                // Decoding follows the name, so a folder holding both compressed and plain files
                // restores either kind.
                if (backupFileName.endsWith(".gz")) {
                    backupConfig = loadCompressedBackup(backupFile);
                } else {
                    backupConfig = YamlConfiguration.loadConfiguration(backupFile.toFile());
                }
                
                // Verify backup matches the requested vault
                UUID backupOwner = UUID.fromString(backupConfig.getString("vault.owner"));
                // A missing vault.owner makes UUID.fromString throw, which the catch below turns
                // into an error result; a missing number reads as 0.
                int backupVaultNumber = backupConfig.getInt("vault.number");
                
                // Refuses a backup of a different owner or vault number so one vault's items
                // cannot be written into another.
                if (!owner.equals(backupOwner) || vaultNumber != backupVaultNumber) {
                    return RestoreResult.error("Backup does not match requested vault");
                }
                
                // Extract pages data
                Map<Integer, ItemStack[]> restoredPages = new HashMap<>();
                
                if (backupConfig.contains("pages")) {
                    // Keys are read one level deep, giving the page numbers under "pages".
                    for (String pageKey : backupConfig.getConfigurationSection("pages").getKeys(false)) {
                        // A non-numeric page key throws NumberFormatException, which fails the
                        // whole restore through the catch.
                        int pageNumber = Integer.parseInt(pageKey);
                        
                        // Load items back into ItemStack array
                        @SuppressWarnings("unchecked")
                        List<ItemStack> contents = (List<ItemStack>) backupConfig.getList("pages." + pageKey + ".contents");
                        if (contents != null) {
                            // Empty slots saved as nulls come back as nulls, so slot positions in
                            // the array match the backup.
                            ItemStack[] contentsArray = contents.toArray(new ItemStack[0]);
                            restoredPages.put(pageNumber, contentsArray);
                        }
                    }
                }
                
                // Extract metadata
                String backupTimestamp = backupConfig.getString("backup.timestamp", "Unknown");
                String backupReason = backupConfig.getString("backup.reason", "Unknown");
                
                // The backup's pages are written into the vault, which is closed first for anyone
                // who has it open (as a delete does), and the vault is saved. Pages the backup
                // lacks are emptied.
                VaultManager vaultManager = ((PlayerVaultZ) plugin).getVaultManager();
                // Closing first keeps an open inventory from writing its current items over the
                // restored ones afterward.
                vaultManager.closeVaultIfOpen(owner, vaultNumber);
                // join blocks this pool thread until the vault is loaded or created.
                Vault vault = vaultManager.getOrCreateVault(owner, vaultNumber).join();
                for (VaultPage page : vault.getPages()) {
                    // Each existing page takes its backup items, and a page with no entry gets
                    // null, which the comment above says empties it.
                    page.updateFromInventory(restoredPages.get(page.getPageNumber()));
                }
                // Second pass adds pages present in the backup but missing from the vault; pages
                // already handled are written again with the same items.
                restoredPages.forEach((pageNumber, items) -> vault.getOrCreatePage(pageNumber).updateFromInventory(items));
                // Marked dirty before saving so the save writes the new contents.
                vault.markDirty();
                if (!vaultManager.saveVault(vault).join()) {
                    return RestoreResult.error("Restore failed: the restored vault could not be saved");
                }
                
                logger.info(String.format("Restored vault %s:%d from backup %s (created: %s, reason: %s)", 
                    owner, vaultNumber, backupFileName, backupTimestamp, backupReason));
                
                // The restored map is returned so callers can see exactly which page numbers were
                // written.
                return RestoreResult.success("Vault restored from " + backupFileName, restoredPages);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to restore vault from backup: " + backupFileName, e);
                return RestoreResult.error("Restore failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * Lists available backups for a vault
     */
    public List<BackupInfo> listBackups(UUID owner, int vaultNumber) {
        // Returns newest-first file names for one vault; an unreadable folder yields an empty list
        // after a warning.
        List<BackupInfo> backups = new ArrayList<>();
        // Same owner:number form as backupVault's identifier, with the same ':' to '_'
        // replacement.
        String vaultId = owner.toString() + ":" + vaultNumber;
        String safeVaultId = vaultId.replace(":", "_");
        
        // The try-with-resources closes the directory stream, which Files.list requires.
        try (Stream<Path> files = Files.list(backupFolder)) {
            // The closing '_' keeps vault 1 from matching vaults 10-19 and 100
            files
                .filter(path -> path.getFileName().toString().startsWith(safeVaultId + "_"))
                .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                .forEach(path -> {
                    // A file that disappears or cannot be read between listing and these calls is
                    // skipped with a warning, and the rest are still listed.
                    try {
                        String fileName = path.getFileName().toString();
                        long size = Files.size(path);
                        // The modification time is converted in the server's default zone, so it
                        // can differ from the stamp in the name.
                        LocalDateTime modified = LocalDateTime.ofInstant(
                            Files.getLastModifiedTime(path).toInstant(), 
                            TimeZone.getDefault().toZoneId());
                        
                        // Parse filename to extract backup reason
                        // Format: {vaultId}_{reason}_{timestamp}.yml.gz
                        String[] parts = fileName.replace(".yml.gz", "").replace(".yml", "").split("_");
                        
                        // Splitting on '_' breaks the safe vault id, the reason words and the
                        // stamp apart, e.g. U, 3, loss, detection, date, time.
                        debugLog("Parsing filename: " + fileName + " -> parts: " + Arrays.toString(parts));
                        
                        // Stays "unknown" when the name has fewer than three parts.
                        String reason = "unknown";
                        // Index 0 is the owner, index 1 the vault number, and the reason starts at
                        // index 2.
                        if (parts.length >= 3) {
                            // For multi-word reasons like "LOSS_DETECTION", we need to find where the timestamp starts
                            // Timestamp format is yyyy-MM-dd_HH-mm-ss which gets split into multiple parts
                            
                            // Find the part that looks like a date
                            int timestampIndex = -1;
                            // The first part that looks like yyyy-MM-dd marks where the reason
                            // ends.
                            for (int i = 2; i < parts.length; i++) {
                                if (parts[i].matches("\\d{4}-\\d{2}-\\d{2}")) {
                                    timestampIndex = i;
                                    break;
                                }
                            }
                            
                            // Example: parts U, 3, loss, detection, date, time gives
                            // timestampIndex 4 and reason "loss_detection"; a single-word reason
                            // has the date at index 3 and gives just parts[2].
                            if (timestampIndex > 2) {
                                // Reassemble the reason from the parts before the timestamp
                                StringBuilder reasonBuilder = new StringBuilder(parts[2]);
                                for (int i = 3; i < timestampIndex; i++) {
                                    reasonBuilder.append("_").append(parts[i]);
                                }
                                reason = reasonBuilder.toString();
                            } else if (parts.length > 2) {
                                // Fallback: assume reason is at index 2
                                reason = parts[2];
                            }
                        }
                        
                        debugLog("Parsed reason: " + reason);
                        
                        backups.add(new BackupInfo(fileName, size, modified, reason));
                        
                    } catch (IOException e) {
                        logger.warning("Could not read backup file info: " + path);
                    }
                });
                
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not list backups for vault " + vaultId, e);
        }
        
        return backups;
    }
    
    /**
     * Automatically restore all vaults for a player to a specific timestamp
     */
    public CompletableFuture<BulkRestoreResult> restoreAllVaults(UUID owner, String timestamp) {
        // Restores every backup of this owner whose name contains the given stamp, e.g. one value
        // returned by getRestorePoints.
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> matchingBackups = new ArrayList<>();
                List<RestoreResult> results = new ArrayList<>();
                
                // Find all backup files that match the timestamp pattern
                try (Stream<Path> files = Files.list(backupFolder)) {
                    // Matching is by name prefix and substring, so a partial stamp such as only
                    // the date matches every backup from that day.
                    files.filter(path -> {
                        String fileName = path.getFileName().toString();
                        return fileName.startsWith(owner.toString()) && 
                               fileName.contains(timestamp);
                    })
                    .forEach(path -> matchingBackups.add(path.getFileName().toString()));
                }
                
                // No match is reported as an error without touching any vault.
                if (matchingBackups.isEmpty()) {
                    return BulkRestoreResult.error("No backups found for timestamp: " + timestamp);
                }
                
                logger.info(String.format("Found %d backup files for player %s at timestamp %s", 
                    matchingBackups.size(), owner, timestamp));
                
                // Restore each vault
                for (String backupFile : matchingBackups) {
                    // Extract vault number from filename: <uuid>_<vault>_<reason>_<timestamp>, and
                    // the UUID has no '_'
                    String[] parts = backupFile.split("_");
                    // Names look like <uuid>_<vault>_<reason>_<stamp>, and the UUID has no '_', so
                    // parts[1] is the vault number.
                    if (parts.length > 1) {
                        String vaultPart = parts[1];
                        try {
                            // A part that is not a number becomes an error entry instead of
                            // stopping the loop.
                            int vaultNumber = Integer.parseInt(vaultPart);
                            
                            // Restores run one after another on this thread, each waiting for the
                            // previous to finish.
                            RestoreResult result = restoreVault(owner, vaultNumber, backupFile).join();
                            results.add(result);
                            
                        } catch (NumberFormatException e) {
                            results.add(RestoreResult.error("Could not parse vault number from: " + backupFile));
                        }
                    }
                }
                
                // Count successes and failures
                int successful = (int) results.stream().mapToLong(r -> r.isSuccess() ? 1 : 0).sum();
                int failed = results.size() - successful;
                
                // Success is reported when at least one restore worked, e.g. 2 successful and 1
                // failed gives success with the counts in the message.
                String message = String.format("Bulk restore completed: %d successful, %d failed", successful, failed);
                return new BulkRestoreResult(successful > 0, message, results);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to restore all vaults for player " + owner, e);
                return BulkRestoreResult.error("Bulk restore failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * Get available restore points (timestamps) for a user
     */
    public List<String> getRestorePoints(UUID owner) {
        // A set, so vaults backed up in the same second share one restore point.
        Set<String> timestamps = new HashSet<>();
        
        try (Stream<Path> files = Files.list(backupFolder)) {
            files
                .filter(path -> {
                    String fileName = path.getFileName().toString();
                    return fileName.startsWith(owner.toString());
                })
                .forEach(path -> {
                    // The yyyy-MM-dd_HH-mm-ss stamp that ends the file name
                    timestamps.add(backupTimestamp(path));
                });
        } catch (IOException e) {
            logger.warning("Could not list restore points for player " + owner);
        }
        
        // Reverse string order equals newest first because the stamps are zero-padded.
        return timestamps.stream()
            .sorted(Collections.reverseOrder())
            .collect(Collectors.toList());
    }
    
    /**
     * Creates an emergency backup of all of a player's vaults
     */
    public CompletableFuture<BackupResult> createEmergencyBackup(UUID owner, String reason) {
        // The reason text is only logged; every file written gets the EMERGENCY reason.
        return CompletableFuture.supplyAsync(() -> {
            try {
                logger.info(String.format("Creating emergency backup for player %s (reason: %s)", owner, reason));
                
                // Get all player's vaults
                List<Integer> vaultNumbers = ((PlayerVaultZ) plugin).getStorageManager().getPlayerVaults(owner).join();
                
                // Counts are only reported in the message; the result returned below is a success
                // even when some vaults failed.
                int successful = 0;
                int failed = 0;
                
                // Vault numbers come from the storage manager, so vaults stored for the player are
                // included whether or not they are loaded.
                for (Integer vaultNumber : vaultNumbers) {
                    try {
                        Vault vault = ((PlayerVaultZ) plugin).getVaultManager().getOrCreateVault(owner, vaultNumber).join();
                        
                        // Each backup is awaited in turn, so this thread holds until every vault
                        // is written.
                        BackupResult result = backupVault(vault, BackupReason.EMERGENCY).join();
                        if (result.isSuccess()) {
                            successful++;
                        } else {
                            failed++;
                        }
                        
                    } catch (Exception e) {
                        failed++;
                    }
                }
                
                String message = String.format("Emergency backup completed: %d successful, %d failed", successful, failed);
                // An error result is returned only when listing the vaults fails or something
                // outside the per-vault try throws.
                return BackupResult.success(message);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to create emergency backup for player " + owner, e);
                return BackupResult.error("Emergency backup failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * Detects potential item loss by comparing vault snapshots
     */
    public boolean detectItemLoss(String vaultId, Vault currentVault) {
        // With detection off nothing is compared and no snapshot is taken.
        if (!backupOnLossDetection) return false;
        
        // A first call has no baseline, so it records one and reports no loss.
        List<ItemStack[]> snapshots = vaultSnapshots.get(vaultId);
        if (snapshots == null || snapshots.isEmpty()) {
            takeVaultSnapshot(vaultId, currentVault);
            return false;
        }
        
        // Compare current state with last snapshot
        ItemStack[] lastSnapshot = snapshots.get(snapshots.size() - 1);
        // All pages are flattened into one array, so the check counts items across the whole
        // vault.
        ItemStack[] currentContents = getAllVaultContents(currentVault);
        
        // Counting non-null slots compares how many slots are filled, not stack amounts; a stack
        // that shrinks but stays present is not counted as a loss.
        int lastItemCount = countNonNullItems(lastSnapshot);
        // The check below needs a drop of more than 5: going from 20 to 14 triggers it, while 20
        // to 15 does not.
        int currentItemCount = countNonNullItems(currentContents);
        
        // If we've lost more than 5 items since last snapshot, trigger backup
        if (currentItemCount < lastItemCount - 5) {
            debugLog("Item loss detected in vault " + vaultId + ": " + 
                lastItemCount + " -> " + currentItemCount);
            
            // The backup is started without waiting; when it completes, backupVault stores a new
            // snapshot that becomes the next baseline.
            backupVault(currentVault, BackupReason.LOSS_DETECTION);
            return true;
        }
        
        return false;
    }
    
    /**
     * Saves a compressed backup using YamlConfiguration
     */
    private void saveCompressedBackup(YamlConfiguration config, Path file) throws IOException {
        // Closing in reverse order closes the gzip stream first, which writes the gzip trailer
        // before the file closes.
        try (FileOutputStream fos = new FileOutputStream(file.toFile());
             GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
            
            // Save YAML to string, then compress
            String yaml = config.saveToString();
            // getBytes uses the platform default charset, the same one loadCompressedBackup
            // decodes with.
            gzos.write(yaml.getBytes());
        }
    }
    
    /**
     * Loads a compressed backup using YamlConfiguration
     */
    private YamlConfiguration loadCompressedBackup(Path file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file.toFile());
             GZIPInputStream gzis = new GZIPInputStream(fis)) {
            
            // Reads the whole decompressed file into memory before parsing.
            String yaml = new String(gzis.readAllBytes());
            
            YamlConfiguration config = new YamlConfiguration();
            try {
                // A parse error is rethrown as IOException so callers handle one exception type.
                config.loadFromString(yaml);
            } catch (InvalidConfigurationException e) {
                throw new IOException("Invalid YAML configuration in backup file", e);
            }
            
            return config;
        }
    }
    
    /**
     * Takes a snapshot of vault contents for loss detection
     */
    private void takeVaultSnapshot(String vaultId, Vault vault) {
        // Stores a flattened copy of all page slots, nulls included, in page order.
        ItemStack[] snapshot = getAllVaultContents(vault);
        // The synchronized list lets backup threads and callers of detectItemLoss add to one
        // vault's history at the same time.
        vaultSnapshots.computeIfAbsent(vaultId, k -> Collections.synchronizedList(new ArrayList<>())).add(snapshot);
        
        // Keep only recent snapshots (last 3)
        List<ItemStack[]> snapshots = vaultSnapshots.get(vaultId);
        // One removal per add keeps at most three snapshots, dropping the oldest at index 0.
        if (snapshots.size() > 3) {
            snapshots.remove(0);
        }
    }
    
    /**
     * Gets all items from all pages of a vault
     */
    private ItemStack[] getAllVaultContents(Vault vault) {
        // Pages with a null item array add nothing, so the result length can be shorter than the
        // full slot count.
        List<ItemStack> allItems = new ArrayList<>();
        
        for (VaultPage page : vault.getPages()) {
            ItemStack[] contents = page.getItems();
            if (contents != null) {
                allItems.addAll(Arrays.asList(contents));
            }
        }
        
        return allItems.toArray(new ItemStack[0]);
    }
    
    /**
     * Counts non-null items in an ItemStack array
     */
    private int countNonNullItems(ItemStack[] contents) {
        // A null array counts as empty rather than throwing.
        if (contents == null) return 0;
        
        return (int) Arrays.stream(contents)
            .filter(Objects::nonNull)
            .count();
    }
    
    /**
     * Checks if a vault should be backed up based on the time since its last backup
     */
    private boolean shouldBackup(String vaultId) {
        // A vault never backed up since start is always due.
        Long lastBackup = lastBackupTime.get(vaultId);
        if (lastBackup == null) return true;
        
        long timeSinceBackup = System.currentTimeMillis() - lastBackup;
        // For 30 minutes this is 30 * 60 = 1800, then times 1000L = 1,800,000 ms; the long factor
        // makes the last multiply use long arithmetic.
        long backupInterval = intervalMinutes * 60 * 1000L;
        
        return timeSinceBackup >= backupInterval;
    }
    
    /**
     * Gets set of active vault identifiers (currently always empty)
     */
    private Set<String> getActiveVaultIds() {
        // Because this is empty, performScheduledBackups finds no vaults.
        return Collections.emptySet();
    }
    
    /**
     * Cleans up old backup files to stay within limits
     */
    private void cleanupOldBackups(String safeVaultId) {
        // Called after each backup with that vault's safe id, so only its own files are counted.
        try (Stream<Path> files = Files.list(backupFolder)) {
            List<Path> backupFiles = new ArrayList<>();
            
            // Collect all backup files for this vault (using safe ID and the closing '_'), newest
            // first by the time in their names
            files
                .filter(path -> path.getFileName().toString().startsWith(safeVaultId + "_"))
                .sorted(Comparator.comparing(VaultBackupManager::backupTimestamp).reversed())
                .forEach(backupFiles::add);
            
            // Pruning happens only above the limit, e.g. 17 files with a limit of 15.
            if (backupFiles.size() > maxBackups) {
                debugLog("Vault " + safeVaultId + " has " + backupFiles.size() + " backups (limit: " + maxBackups + ")");
                
                // Delete oldest backups beyond limit, keeping the newest maxBackups
                for (int i = maxBackups; i < backupFiles.size(); i++) {
                    // Files at index 15 and above (the oldest) are deleted for a limit of 15; an
                    // IO failure stops the loop and leaves the rest.
                    Files.deleteIfExists(backupFiles.get(i));
                    debugLog("Deleted old backup to make room: " + backupFiles.get(i).getFileName());
                }
            }
            
        } catch (IOException e) {
            logger.warning("Failed to cleanup old backups for vault " + safeVaultId);
        }
    }
    
    /**
     * The yyyy-MM-dd_HH-mm-ss stamp at the end of a backup file name
     */
    private static String backupTimestamp(Path path) {
        // Both suffixes are stripped so plain and compressed files give the same stamp.
        String name = path.getFileName().toString().replace(".yml.gz", "").replace(".yml", "");
        // Takes the last 19 characters, the length of the stamp; Math.max returns the whole name
        // when it is shorter.
        return name.substring(Math.max(0, name.length() - 19));
    }
    
    /**
     * Logs debug messages if debug mode is enabled
     */
    private void debugLog(String message) {
        // Pattern-matching instanceof checks the type and binds pvz in one step; other plugin
        // types never log debug output.
        if (plugin instanceof PlayerVaultZ pvz && pvz.isDebugMode()) {
            logger.info("[DEBUG] VaultBackupManager: " + message);
        }
    }
    
    /**
     * Shuts down the backup manager
     */
    public void shutdown() {
        // The null and isShutdown checks let a second call only log.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // Waits up to 10 seconds for a running backup before forcing stop.
                if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers higher up can still see the
                // interruption.
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        logger.info("VaultBackupManager shutdown complete");
    }
    
    // ===================
    // Result Classes
    // ===================
    
    public static class BackupResult {
        private final boolean success;
        private final String message;
        
        /**
         * Private so results are made only through success and error.
         */
        private BackupResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public static BackupResult success(String message) {
            return new BackupResult(true, message);
        }
        
        public static BackupResult error(String message) {
            return new BackupResult(false, message);
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    /**
     * Carries the restored pages only on success; an error holds an empty map, never null.
     */
    public static class RestoreResult {
        private final boolean success;
        private final String message;
        private final Map<Integer, ItemStack[]> restoredPages;
        
        private RestoreResult(boolean success, String message, Map<Integer, ItemStack[]> restoredPages) {
            this.success = success;
            this.message = message;
            this.restoredPages = restoredPages;
        }
        
        public static RestoreResult success(String message, Map<Integer, ItemStack[]> pages) {
            return new RestoreResult(true, message, pages);
        }
        
        public static RestoreResult error(String message) {
            return new RestoreResult(false, message, Collections.emptyMap());
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public Map<Integer, ItemStack[]> getRestoredPages() { return restoredPages; }
    }
    
    /**
     * One row of listBackups: file name, size in bytes, file modification time and the reason
     * parsed from the name.
     */
    public static class BackupInfo {
        private final String fileName;
        private final long fileSize;
        private final LocalDateTime created;
        private final String reason;
        
        public BackupInfo(String fileName, long fileSize, LocalDateTime created, String reason) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.created = created;
            this.reason = reason;
        }
        
        public String getFileName() { return fileName; }
        public long getFileSize() { return fileSize; }
        public LocalDateTime getCreated() { return created; }
        public String getReason() { return reason; }
    }
    
    /**
     * Aggregates per-vault restore results; success means at least one of them succeeded.
     */
    public static class BulkRestoreResult {
        private final boolean success;
        private final String message;
        private final List<RestoreResult> results;
        
        public BulkRestoreResult(boolean success, String message, List<RestoreResult> results) {
            this.success = success;
            this.message = message;
            this.results = results;
        }
        
        /**
         * Uses an empty list so the counting methods work on error results too.
         */
        public static BulkRestoreResult error(String message) {
            return new BulkRestoreResult(false, message, Collections.emptyList());
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public List<RestoreResult> getResults() { return results; }
        
        /**
         * Recounts from the stored results each call, matching the count restoreAllVaults put in
         * its message.
         */
        public int getSuccessfulCount() {
            return (int) results.stream().mapToLong(r -> r.isSuccess() ? 1 : 0).sum();
        }
        
        public int getFailedCount() {
            return results.size() - getSuccessfulCount();
        }
    }
    
    /**
     * Lowercased, these names form the reason part of backup file names, so names with an
     * underscore become several parts when a file name is split.
     */
    public enum BackupReason {
        SCHEDULED,
        MANUAL,
        VAULT_CLOSE,
        LOSS_DETECTION,
        PRE_RESTORE,
        EMERGENCY,
        PLAYER_JOIN
    }
}
