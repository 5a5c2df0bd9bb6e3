package com.bellerix.playervaultz.core.storage;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.security.AuditLogger;
import com.bellerix.playervaultz.security.SecurityViolationType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralized save queue.
 * Prevents duplicate saves and ensures proper sequencing.
 */
public class VaultSaveQueue {
    
    private final PlayerVaultZ plugin;
    private final Logger logger;
    private final StorageManager storageManager;
    private final AuditLogger auditLogger;
    
    /**
     * Saves run one at a time, in submission order, on a single daemon thread, so two saves never
     * overlap. Because the thread is a daemon it does not keep the JVM alive, which is why
     * shutdown() waits for it explicitly.
     */
    private final ExecutorService saveExecutor;
    private final PriorityBlockingQueue<SaveTask> priorityQueue;
    /**
     * Holds the in-flight future for each owner and vault number. The task removes its own entry
     * once its save finishes.
     */
    private final Map<VaultKey, CompletableFuture<SaveResult>> pendingSaves;
    
    // Metrics
    private final AtomicInteger totalSaves = new AtomicInteger(0);
    private final AtomicInteger duplicatesSuppressed = new AtomicInteger(0);
    private final AtomicInteger failedSaves = new AtomicInteger(0);
    private final AtomicLong totalSaveTime = new AtomicLong(0);
    private volatile long lastSaveTime = 0;
    
    private final boolean immediateClosesSaves;
    private final int maxRetries;
    private final long saveTimeout;
    
    public VaultSaveQueue(PlayerVaultZ plugin, StorageManager storageManager) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.storageManager = storageManager;
        this.auditLogger = new AuditLogger(plugin);
        
        // Create a dedicated single daemon thread for saves
        this.saveExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "VaultZ-SaveQueue");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.setUncaughtExceptionHandler((t, e) -> {
                    logger.log(Level.SEVERE, "Uncaught exception in save queue thread", e);
                    auditLogger.logSecurityViolation(null, SecurityViolationType.SYSTEM_ERROR, 
                        "Save queue thread crashed: " + e.getMessage());
                });
                return thread;
            }
        });
        
        this.priorityQueue = new PriorityBlockingQueue<>();
        this.pendingSaves = new ConcurrentHashMap<>();
        
        // Load configuration
        this.immediateClosesSaves = plugin.getConfig().getBoolean("security.immediate-close-saves", true);
        // This is the total number of attempts, not extra retries: with the default of 3, a
        // failing save is tried three times.
        this.maxRetries = plugin.getConfig().getInt("security.max-save-retries", 3);
        this.saveTimeout = plugin.getConfig().getLong("security.save-timeout-ms", 5000);
        
        logger.info("VaultSaveQueue initialized with immediate-saves=" + immediateClosesSaves);
    }
    
    /**
     * Queue a save operation with default priority and reason.
     */
    public CompletableFuture<SaveResult> queueSave(Vault vault) {
        return queueSave(vault, SavePriority.NORMAL, SaveReason.AUTO_SAVE);
    }
    
    /**
     * Queue a save operation with specific priority and reason.
     */
    public CompletableFuture<SaveResult> queueSave(Vault vault, SavePriority priority, SaveReason reason) {
        Objects.requireNonNull(vault, "Vault cannot be null");
        
        // Duplicate suppression keys on owner plus vault number, not on the Vault object, so two
        // Vault instances for the same slot share one pending save.
        VaultKey key = new VaultKey(vault.getOwner(), vault.getVaultNumber());
        
        // Check for duplicate save
        CompletableFuture<SaveResult> existingSave = pendingSaves.get(key);
        // While a save for this key is in flight, every caller gets the same future, FORCE and
        // IMMEDIATE requests included. A request that arrives after it completes starts a new
        // save.
        if (existingSave != null && !existingSave.isDone()) {
            duplicatesSuppressed.incrementAndGet();
            if (priority == SavePriority.IMMEDIATE) {
                logger.fine("Duplicate save suppressed for vault " + key + " (already pending)");
            }
            return existingSave;
        }
        
        // Check if vault is dirty (for non-forced saves)
        if (!vault.isDirty() && reason != SaveReason.FORCE) {
            // FORCE is the only reason that writes a clean vault. This check comes after the
            // duplicate check, so a pending save still wins over it.
            return CompletableFuture.completedFuture(SaveResult.NOT_NEEDED);
        }
        
        // Create save task
        SaveTask task = new SaveTask(vault, key, priority, reason, System.currentTimeMillis());
        
        CompletableFuture<SaveResult> future = new CompletableFuture<>();
        // Registered before submitting, so a concurrent caller sees the entry even if the task has
        // not started yet; a caller that registered first in the meantime keeps its save.
        CompletableFuture<SaveResult> registered = pendingSaves.merge(key, future, (old, mine) -> old.isDone() ? mine : old);
        if (registered != future) {
            duplicatesSuppressed.incrementAndGet();
            return registered;
        }
        
        // Execute save asynchronously
        saveExecutor.submit(() -> {
            try {
                SaveResult result = executeSave(task);
                future.complete(result);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to save vault " + key, e);
                future.completeExceptionally(e);
            } finally {
                // Removed only after the future completes, so dependants already attached to it
                // run while the key still counts as pending; a newer save's entry stays.
                pendingSaves.remove(key, future);
            }
        });
        
        return future;
    }
    
    /**
     * Execute the actual save with retry logic.
     */
    private SaveResult executeSave(SaveTask task) {
        // Timed from before the first attempt, so the recorded save time includes failed attempts
        // and backoff sleeps.
        long startTime = System.currentTimeMillis();
        int attempts = 0;
        Exception lastException = null;
        
        // With maxRetries at 0 or below, no attempt is made and the result is FAILED with a null
        // cause.
        while (attempts < maxRetries) {
            attempts++;
            
            // Last-saved time is set before writing so the stored metadata carries it. On failure
            // it stays set even though the vault is dirty again.
            try {
                // Update metadata
                task.vault.getMetadata().setLastSaved(Instant.now());
                // Marked clean before the write, so a change made while it runs marks it dirty
                // again and is saved later.
                task.vault.markClean();
                
                // Save to storage, waiting for the write within the save timeout; a false result
                // or a timeout is a failed attempt
                if (!storageManager.saveVault(task.vault).get(saveTimeout, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("storage did not write the vault");
                }
                
                // Update metrics
                long saveTime = System.currentTimeMillis() - startTime;
                totalSaves.incrementAndGet();
                totalSaveTime.addAndGet(saveTime);
                lastSaveTime = saveTime;
                
                // Log save
                if (task.priority == SavePriority.IMMEDIATE) {
                    logger.fine(String.format("Vault %s saved successfully (reason: %s, time: %dms)",
                        task.key, task.reason, saveTime));
                }
                
                return SaveResult.SUCCESS;
                
            } catch (Exception e) {
                lastException = e;
                // A failed save leaves the vault dirty.
                task.vault.markDirty();
                
                if (attempts < maxRetries) {
                    logger.warning(String.format("Save attempt %d/%d failed for vault %s: %s",
                        attempts, maxRetries, task.key, e.getMessage()));
                    
                    // Linear backoff
                    try {
                        // Sleeps 100 ms, then 200 ms, and so on; with 3 attempts that adds 300 ms
                        // before the last try. No sleep follows the final attempt.
                        Thread.sleep(100 * attempts);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying; the save is then
                        // reported as FAILED.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // All retries failed
        failedSaves.incrementAndGet();
        logger.log(Level.SEVERE, String.format("Failed to save vault %s after %d attempts", 
            task.key, attempts), lastException);
        
        auditLogger.logSecurityViolation(null, SecurityViolationType.SAVE_FAILURE,
            String.format("Vault save failed: %s (reason: %s)", task.key, task.reason));
        
        return SaveResult.FAILED;
    }
    
    /**
     * Save all dirty loaded vaults (used during shutdown).
     */
    public CompletableFuture<Void> saveAll() {
        logger.info("Saving all vaults...");
        
        VaultManager vaultManager = plugin.getVaultManager();
        ArrayList<CompletableFuture<SaveResult>> futures = new ArrayList<>();
        
        // Only dirty vaults are queued. A vault with a save already pending returns that pending
        // future instead.
        for (Vault vault : vaultManager.getAllLoadedVaults()) {
            if (vault.isDirty()) {
                futures.add(queueSave(vault, SavePriority.HIGH, SaveReason.SHUTDOWN));
            }
        }
        
        // allOf completes normally when every save returns a result, FAILED included. It completes
        // exceptionally only when a save task threw.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenRun(() -> logger.info("All vaults saved successfully"));
    }
    
    /**
     * Shutdown the save queue and wait for pending saves.
     */
    public void shutdown() {
        logger.info("Shutting down VaultSaveQueue...");
        
        // saveAll must run before the executor is shut down, because queueSave submits to it and a
        // shut-down executor rejects new tasks.
        try {
            // Save all remaining vaults; a failure or timeout is logged and the executor still
            // shuts down
            try {
                saveAll().get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error saving vaults during VaultSaveQueue shutdown", e);
            }
            
            // Shutdown executor
            saveExecutor.shutdown();
            // Graceful stop first, then interrupt. An interrupted backoff sleep ends that save as
            // FAILED.
            if (!saveExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
                if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.severe("VaultSaveQueue did not terminate cleanly");
                }
            }
            
            logger.info(String.format("VaultSaveQueue shutdown complete. Stats: %d saves, %d duplicates suppressed, %d failed",
                totalSaves.get(), duplicatesSuppressed.get(), failedSaves.get()));
                
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during VaultSaveQueue shutdown", e);
        }
    }
    
    /**
     * Get save metrics.
     */
    public SaveQueueMetrics getMetrics() {
        return new SaveQueueMetrics(
            totalSaves.get(),
            duplicatesSuppressed.get(),
            failedSaves.get(),
            pendingSaves.size(),
            lastSaveTime,
            getAverageSaveTime()
        );
    }
    
    private long getAverageSaveTime() {
        int total = totalSaves.get();
        // Integer division truncates: 1000 ms over 3 saves gives 333. Returns 0 before any
        // successful save.
        return total > 0 ? totalSaveTime.get() / total : 0;
    }
    
    /**
     * Vault key for duplicate suppression.
     */
    private static class VaultKey {
        /**
         * owner must be non-null, since equals and toString dereference it.
         */
        private final UUID owner;
        private final int number;
        
        public VaultKey(UUID owner, int number) {
            this.owner = owner;
            this.number = number;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VaultKey vaultKey = (VaultKey) o;
            return number == vaultKey.number && owner.equals(vaultKey.owner);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(owner, number);
        }
        
        @Override
        public String toString() {
            // Shows only the first 8 characters of the UUID to keep log lines short; equality
            // still uses the full UUID.
            return owner.toString().substring(0, 8) + "#" + number;
        }
    }
    
    /**
     * Save task for priority queue.
     */
    private static class SaveTask implements Comparable<SaveTask> {
        private final Vault vault;
        private final VaultKey key;
        private final SavePriority priority;
        private final SaveReason reason;
        private final long timestamp;
        
        public SaveTask(Vault vault, VaultKey key, SavePriority priority, SaveReason reason, long timestamp) {
            this.vault = vault;
            this.key = key;
            this.priority = priority;
            this.reason = reason;
            this.timestamp = timestamp;
        }
        
        /**
         * Orders by enum ordinal, descending, so IMMEDIATE sorts before HIGH, which sorts before
         * NORMAL. Ties go to the earlier timestamp.
         */
        @Override
        public int compareTo(SaveTask other) {
            // Higher priority first
            int priorityCompare = other.priority.ordinal() - this.priority.ordinal();
            if (priorityCompare != 0) return priorityCompare;
            
            // Earlier timestamp first
            return Long.compare(this.timestamp, other.timestamp);
        }
    }
    
    /**
     * Save priority levels.
     */
    public enum SavePriority {
        /**
         * Declaration order matters, because SaveTask compares priorities by ordinal.
         */
        NORMAL,     // Auto-save
        HIGH,
        IMMEDIATE
    }
    
    /**
     * Save reason for tracking.
     */
    public enum SaveReason {
        AUTO_SAVE,      // Periodic auto-save
        VAULT_CLOSE,    // Vault being closed
        PLAYER_QUIT,    // Player disconnecting
        SHUTDOWN,       // Server shutdown
        FORCE,          // Forced save
        API             // API-triggered save
    }
    
    /**
     * Save result status.
     */
    public enum SaveResult {
        SUCCESS,        // Save completed successfully
        NOT_NEEDED,     // Vault was not dirty
        FAILED          // Save failed after retries
    }
    
    /**
     * Save queue metrics.
     */
    public static class SaveQueueMetrics {
        /**
         * Each value is read separately, so a snapshot taken during a save may mix counts from
         * before and after it.
         */
        public final int totalSaves;
        public final int duplicatesSuppressed;
        public final int failedSaves;
        public final int pendingSaves;
        public final long lastSaveTimeMs;
        public final long averageSaveTimeMs;
        
        public SaveQueueMetrics(int totalSaves, int duplicatesSuppressed, int failedSaves,
                               int pendingSaves, long lastSaveTimeMs, long averageSaveTimeMs) {
            this.totalSaves = totalSaves;
            this.duplicatesSuppressed = duplicatesSuppressed;
            this.failedSaves = failedSaves;
            this.pendingSaves = pendingSaves;
            this.lastSaveTimeMs = lastSaveTimeMs;
            this.averageSaveTimeMs = averageSaveTimeMs;
        }
    }
}
