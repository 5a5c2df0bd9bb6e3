/*
 * Records vault transactions, vault openings, security violations and other security events as
 * comma-separated lines in daily files under security-logs/, and reads them back for queries. Each
 * public log method builds a timestamped LogEntry on the caller's thread and queues it. A daemon
 * thread takes entries one by one and appends them through writeLogEntry, which picks the file by
 * category and today's date and writes a header into a new file. flush stops that loop, writes
 * whatever is still queued on the calling thread and waits for the worker. The read methods parse
 * lines by column position, so they rely on the column order formatLogEntry writes.
 */
package com.bellerix.playervaultz.security;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * PlayerVaultZ - Audit Logging System
 *
 * Audit logging to per-category, per-day CSV files:
 * - Asynchronous logging to prevent blocking main server thread
 * - Transaction tracking with unique identifiers
 * - Security event monitoring
 * - Vault access tracking
 */
public class AuditLogger {


    private final PlayerVaultZ plugin;
    private final Logger logger;
    /**
     * Folder security-logs inside the plugin's data folder; both getLogFile and readLog resolve
     * file names against it.
     */
    private final File logsDirectory;

    // Async logging
    private final BlockingQueue<LogEntry> logQueue;
    /**
     * Single consumer of logQueue; producers are whichever threads call the log methods, and flush
     * also writes from its own thread.
     */
    private final Thread loggerThread;
    /**
     * Cleared only by flush; volatile so the worker thread sees the change. The worker keeps
     * looping while it is true or entries remain.
     */
    private volatile boolean running = true;

    // Statistics tracking
    private final AtomicLong totalTransactions = new AtomicLong(0);
    /**
     * These counters, with totalTransactions above, count entries handed to the queue since
     * construction, not lines actually written; getStats reports them.
     */
    private final AtomicLong securityViolations = new AtomicLong(0);
    private final AtomicLong vaultAccesses = new AtomicLong(0);

    // Configuration
    private final SecurityConfig.SecuritySettings settings;


    /**
     * Written verbatim into the Level column of each line.
     */
    private enum LogLevel {
        INFO, WARNING, ERROR
    }

    /**
     * Selects the daily file name (lower-cased, e.g. security_violation_yyyy-MM-dd.log), the
     * header and the column layout.
     */
    private enum LogCategory {
        TRANSACTION, SECURITY_VIOLATION, VAULT_ACCESS, SECURITY_EVENT
    }


    /**
     * Builds its own SecurityConfig and keeps its settings for the gating check in logTransaction,
     * creates the log folder if absent, then starts the writer thread, so entries can be queued as
     * soon as this returns.
     */
    public AuditLogger(PlayerVaultZ plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // Initialize security configuration
        SecurityConfig securityConfig = new SecurityConfig(plugin);
        this.settings = securityConfig.getSettings();

        // Create logs directory
        this.logsDirectory = new File(plugin.getDataFolder(), "security-logs");
        if (!logsDirectory.exists()) {
            logsDirectory.mkdirs();
        }

        // Initialize async logging
        this.logQueue = new LinkedBlockingQueue<>();
        this.loggerThread = new Thread(this::processLogQueue, "PlayerVaultZ-AuditLogger");
        // Daemon, so the writer thread does not by itself keep the JVM running.
        this.loggerThread.setDaemon(true);
        this.loggerThread.start();

        logger.info("Audit logging system initialized");
        logger.info("Logs directory: " + logsDirectory.getAbsolutePath());
    }

    /**
     * Log vault transaction asynchronously
     */
    public void logTransaction(VaultTransaction transaction) {
        // Both switches must be on; when either is off nothing is queued and totalTransactions is
        // unchanged.
        if (!settings.auditLoggingEnabled || !settings.logTransactions) {
            return;
        }

        // The summary becomes the Details column; the transaction object supplies the other
        // columns in formatLogEntry.
        LogEntry entry = new LogEntry(
                LogLevel.INFO,
                LogCategory.TRANSACTION,
                transaction.getSummary(),
                transaction
        );

        enqueueLog(entry);
        totalTransactions.incrementAndGet();
    }

    /**
     * Log security violation
     */
    public void logSecurityViolation(Player player, SecurityViolationType violationType, String details) {
        // Player name and UUID are read now, on the caller's thread. The entry keeps the values
        // from the time of the call. A null player is the plugin itself (a failed save, for
        // example), logged as SYSTEM with the nil UUID.
        String playerName = player != null ? player.getName() : "SYSTEM";
        UUID playerId = player != null ? player.getUniqueId() : new UUID(0, 0);
        LogEntry entry = new LogEntry(
                LogLevel.WARNING,
                LogCategory.SECURITY_VIOLATION,
                String.format("SECURITY VIOLATION | Player: %s (%s) | Type: %s | Details: %s",
                        playerName, playerId, violationType, details),
                new SecurityViolationData(playerId, playerName, violationType, details)
        );

        enqueueLog(entry);
        securityViolations.incrementAndGet();

        // Also log to console immediately for security violations
        logger.warning("🚨 SECURITY VIOLATION: " + playerName + " - " + violationType + ": " + details);
    }

    /**
     * Log vault access for monitoring
     */
    public void logVaultAccess(Player player, UUID vaultOwner, int vaultNumber) {
        // player must not be null, since its name and UUID are read here on the caller's thread.
        // Unlike transactions, access logging does not check the audit switches in settings.
        LogEntry entry = new LogEntry(
                LogLevel.INFO,
                LogCategory.VAULT_ACCESS,
                String.format("VAULT ACCESS | Player: %s (%s) | Owner: %s | Vault: %d",
                        player.getName(), player.getUniqueId(), vaultOwner, vaultNumber),
                new VaultAccessData(player.getUniqueId(), player.getName(), vaultOwner, vaultNumber)
        );

        enqueueLog(entry);
        vaultAccesses.incrementAndGet();
    }

    /**
     * Log general security event
     */
    public void logSecurityEvent(String event, Object data) {
        // data is kept as an object and turned into text through toString only when the entry is
        // written, on whichever thread writes it; no counter is kept for these events.
        LogEntry entry = new LogEntry(
                LogLevel.INFO,
                LogCategory.SECURITY_EVENT,
                event,
                data
        );

        enqueueLog(entry);
    }

    /**
     * Enqueue log entry for async processing
     */
    private void enqueueLog(LogEntry entry) {
        try {
            // The queue is created with no capacity bound, so offer does not wait; if it throws,
            // the entry is written on the caller's thread instead.
            logQueue.offer(entry);
        } catch (Exception e) {
            logger.severe("Async logging failed, falling back to sync: " + e.getMessage());
            // Fallback to synchronous logging
            writeLogEntry(entry);
        }
    }

    /**
     * Process log queue in background thread
     */
    private void processLogQueue() {
        // After flush clears running, the loop ends once the queue is empty; take blocks while
        // nothing is queued, so flush interrupts the thread to end that wait.
        while (running || !logQueue.isEmpty()) {
            try {
                LogEntry entry = logQueue.take();
                writeLogEntry(entry);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.severe("Error processing log entry: " + e.getMessage());
            }
        }
    }

    /**
     * Write log entry to appropriate file
     */
    private synchronized void writeLogEntry(LogEntry entry) {
        // synchronized because the worker, flush and the enqueue fallback can all call this;
        // within one instance it keeps header creation and appends from different threads from
        // interleaving.
        try {
            // The file is chosen by the date at write time, so an entry queued just before
            // midnight can land in the next day's file although its timestamp is from the day
            // before.
            File logFile = getLogFile(entry.category);

            // Ensure file exists and has proper header
            if (!logFile.exists()) {
                // The header is written only when this call creates the file; the entry is then
                // appended below it, so a new file starts with header, then entry.
                logFile.createNewFile();
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                    writer.write(getLogHeader(entry.category));
                    writer.newLine();
                }
            }

            // Format log entry
            String logLine = formatLogEntry(entry);

            // Write to file
            Files.write(logFile.toPath(),
                    (logLine + System.lineSeparator()).getBytes(),
                    StandardOpenOption.APPEND);

        } catch (IOException e) {
            // A write failure is logged and that entry is dropped; the caller is not told.
            logger.severe("Failed to write audit log: " + e.getMessage());
        }
    }

    /**
     * Get appropriate log file for category
     */
    private File getLogFile(LogCategory category) {
        // Local date from the system clock in yyyy-MM-dd form; because names end in this suffix,
        // readLog's name sort gives date order.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String filename = String.format("%s_%s.log", category.toString().toLowerCase(), date);
        return new File(logsDirectory, filename);
    }

    /**
     * Get CSV header for log category
     */
    private String getLogHeader(LogCategory category) {
        // Column names only; formatLogEntry must keep the same order, and readLog skips these
        // lines by their leading "Timestamp," text.
        return switch (category) {
            case TRANSACTION -> "Timestamp,Level,TransactionID,PlayerID,VaultOwner,VaultNumber,Type,Item,Details";
            case SECURITY_VIOLATION -> "Timestamp,Level,PlayerID,PlayerName,ViolationType,Details,ServerInfo";
            case VAULT_ACCESS -> "Timestamp,Level,PlayerID,PlayerName,VaultOwner,VaultNumber,AccessType";
            case SECURITY_EVENT -> "Timestamp,Level,Event,Details,Metadata";
        };
    }

    /**
     * Format log entry for file output
     */
    private String formatLogEntry(LogEntry entry) {
        // Instant.toString gives an ISO-8601 instant in UTC, which toLocalTime parses back when
        // the file is read.
        String timestamp = entry.timestamp.toString();
        String level = entry.level.toString();

        // Commas in free text are replaced by semicolons so each line splits into the header's
        // column count. When data is not of the expected type, a three-column line of timestamp,
        // level and message is written instead, and the readers skip such lines through their
        // field-count checks.
        return switch (entry.category) {
            case TRANSACTION -> {
                // Nine columns in the TRANSACTION header order; item data of null is written as
                // the text null.
                if (entry.data instanceof VaultTransaction tx) {
                    yield String.join(",", timestamp, level,
                            tx.getTransactionId().toString(),
                            tx.getPlayerId().toString(),
                            tx.getVaultOwner().toString(),
                            String.valueOf(tx.getVaultNumber()),
                            tx.getType().toString(),
                            tx.getItemData() != null ? tx.getItemData().toString().replace(",", ";") : "null",
                            entry.message.replace(",", ";"));
                }
                yield timestamp + "," + level + "," + entry.message.replace(",", ";");
            }
            case SECURITY_VIOLATION -> {
                if (entry.data instanceof SecurityViolationData sv) {
                    // The player name is written as given; ServerInfo gets a fixed text.
                    yield String.join(",", timestamp, level,
                            sv.playerId.toString(),
                            sv.playerName,
                            sv.violationType.toString(),
                            sv.details.replace(",", ";"),
                            "server-info-placeholder");
                }
                yield timestamp + "," + level + "," + entry.message.replace(",", ";");
            }
            case VAULT_ACCESS -> {
                if (entry.data instanceof VaultAccessData va) {
                    // AccessType is always OPEN, as logVaultAccess is the only place that builds
                    // VaultAccessData.
                    yield String.join(",", timestamp, level,
                            va.playerId.toString(),
                            va.playerName,
                            va.vaultOwner.toString(),
                            String.valueOf(va.vaultNumber),
                            "OPEN");
                }
                yield timestamp + "," + level + "," + entry.message.replace(",", ";");
            }
            // If data is null, the literal text "null" fills the Details column; Metadata is empty.
            case SECURITY_EVENT -> timestamp + "," + level + "," + entry.message.replace(",", ";") + "," +
                    (entry.data != null ? entry.data.toString().replace(",", ";") : "null") + ",";
        };
    }

    /**
     * Flush all pending log entries and shutdown
     */
    public void flush() {
        // Clearing running first makes the worker exit once the queue is empty instead of waiting
        // for more entries.
        running = false;

        // Process remaining entries
        try {
            // Remaining entries are written on this thread, and writeLogEntry's lock keeps them
            // from interleaving with one the worker may be writing. poll can still return null if
            // the worker took the last entry after the isEmpty check.
            while (!logQueue.isEmpty()) {
                LogEntry entry = logQueue.poll();
                if (entry != null) {
                    writeLogEntry(entry);
                }
            }

            // The worker may be blocked in take on an empty queue; the interrupt ends that wait,
            // and join then waits at most 5000 ms for it to finish.
            loggerThread.interrupt();
            loggerThread.join(5000); // Wait up to 5 seconds
        } catch (InterruptedException e) {
            // Keeps the interrupt status for the caller when this thread is interrupted while
            // joining.
            Thread.currentThread().interrupt();
        }

        logger.info("Audit logger flushed and shutdown");
    }

    /**
     * Get audit statistics
     */
    public AuditStats getStats() {
        // Snapshot of the counters and queue length at this moment; running reads false once flush
        // has been called.
        return new AuditStats(
                totalTransactions.get(),
                securityViolations.get(),
                vaultAccesses.get(),
                logQueue.size(),
                running
        );
    }

    // ================================
    // DATA CLASSES
    // ================================

    private static class LogEntry {
        final LogLevel level;
        final LogCategory category;
        final String message;
        final Object data;
        /**
         * Set in the constructor, so it records the time of the log call, not of the write.
         */
        final Instant timestamp;

        LogEntry(LogLevel level, LogCategory category, String message, Object data) {
            this.level = level;
            this.category = category;
            this.message = message;
            this.data = data;
            this.timestamp = Instant.now();
        }
    }

    /**
     * Values captured at log time, so the writer thread never touches the Player object.
     */
    private record SecurityViolationData(
            UUID playerId,
            String playerName,
            SecurityViolationType violationType,
            String details) {
    }

    /**
     * Who opened which vault; built only by logVaultAccess.
     */
    private record VaultAccessData(UUID playerId,
                                   String playerName,
                                   UUID vaultOwner,
                                   int vaultNumber) {
    }

    /**
     * The latest vault access and transaction lines written under security-logs/, oldest first;
     * a null player means every player.
     */
    public List<AuditEntry> getRecentEntries(UUID playerId, int lines) {
        // Reads every daily vault-access and transaction file, not only today's, and keeps lines
        // whose player column matches. Column 3 is the name for access lines but the UUID for
        // transactions, so AuditEntry.player holds either a name or a UUID string depending on the
        // source.
        List<AuditEntry> entries = new ArrayList<>();
        for (String[] f : readLog(LogCategory.VAULT_ACCESS, false)) {
            // In the access layout column 2 is PlayerID; requiring seven fields excludes the
            // three-field fallback lines.
            if (f.length >= 7 && (playerId == null || f[2].equals(playerId.toString()))) {
                entries.add(new AuditEntry(toLocalTime(f[0]), f[3], f[6], "vault #" + f[5] + " of " + f[4]));
            }
        }
        for (String[] f : readLog(LogCategory.TRANSACTION, false)) {
            // Transaction layout: column 3 PlayerID, 6 Type, 8 Details; nine fields are required.
            if (f.length >= 9 && (playerId == null || f[3].equals(playerId.toString()))) {
                entries.add(new AuditEntry(toLocalTime(f[0]), f[3], f[6], f[8]));
            }
        }
        // List.sort is stable, so entries with equal timestamps keep their
        // access-before-transaction order.
        entries.sort(Comparator.comparing(AuditEntry::getTimestamp));
        return entries.subList(Math.max(0, entries.size() - lines), entries.size());
    }

    /**
     * The violation lines written under security-logs/; recent ones are those of today's file.
     */
    public List<SecurityViolationEntry> getSecurityViolations(boolean recentOnly) {
        List<SecurityViolationEntry> entries = new ArrayList<>();
        for (String[] f : readLog(LogCategory.SECURITY_VIOLATION, recentOnly)) {
            if (f.length >= 6) {
                // Columns: 3 the name, 4 ViolationType parsed back with valueOf, 5 Details with
                // semicolons in place of commas. valueOf throws IllegalArgumentException if column
                // 4 is not a constant name of SecurityViolationType.
                entries.add(new SecurityViolationEntry(toLocalTime(f[0]), f[3], SecurityViolationType.valueOf(f[4]), f[5]));
            }
        }
        return entries;
    }

    /**
     * The CSV fields of each line of a category's daily files, in date order, headers left out;
     * with todayOnly, of today's file alone.
     */
    private List<String[]> readLog(LogCategory category, boolean todayOnly) {
        // Matches files by category prefix and .log suffix, or, with todayOnly, only the exact
        // name getLogFile gives for today.
        String prefix = category.toString().toLowerCase() + "_";
        String today = getLogFile(category).getName();
        File[] files = logsDirectory.listFiles((dir, name) ->
                todayOnly ? name.equals(today) : name.startsWith(prefix) && name.endsWith(".log"));
        List<String[]> rows = new ArrayList<>();
        // listFiles returns null when the folder cannot be listed, for example when it does not
        // exist; the result is then an empty list.
        if (files == null) {
            return rows;
        }
        // Names differ only by the yyyy-MM-dd suffix, so a lexicographic sort puts the files in
        // date order.
        Arrays.sort(files);
        for (File file : files) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    // Header lines start with "Timestamp,", while data lines start with an ISO
                    // instant, so this test separates the two.
                    if (!line.startsWith("Timestamp,")) {
                        // Limit -1 keeps trailing empty fields, such as the empty Metadata column
                        // of security events.
                        rows.add(line.split(",", -1));
                    }
                }
            } catch (IOException e) {
                // An unreadable file is skipped; rows from the other files are still returned.
                logger.warning("Failed to read audit log " + file.getName() + ": " + e.getMessage());
            }
        }
        return rows;
    }

    private static LocalDateTime toLocalTime(String instant) {
        // Parses the instant written by formatLogEntry and expresses it in the server's default
        // time zone; a malformed first column throws DateTimeParseException.
        return LocalDateTime.ofInstant(Instant.parse(instant), ZoneId.systemDefault());
    }

    /**
     * One row of getRecentEntries; action is the AccessType or transaction Type column.
     */
    public static class AuditEntry {
        private final LocalDateTime timestamp;
        private final String player;
        private final String action;
        private final String details;

        public AuditEntry(LocalDateTime timestamp, String player, String action, String details) {
            this.timestamp = timestamp;
            this.player = player;
            this.action = action;
            this.details = details;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public String getPlayer() {
            return player;
        }

        public String getAction() {
            return action;
        }

        public String getDetails() {
            return details;
        }
    }

    /**
     * One row of getSecurityViolations, with the player's name and the parsed violation type.
     */
    public static class SecurityViolationEntry {
        private final LocalDateTime timestamp;
        private final String player;
        private final SecurityViolationType type;
        private final String details;

        public SecurityViolationEntry(LocalDateTime timestamp, String player, SecurityViolationType type, String details) {
            this.timestamp = timestamp;
            this.player = player;
            this.type = type;
            this.details = details;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public String getPlayer() {
            return player;
        }

        public SecurityViolationType getType() {
            return type;
        }

        public String getDetails() {
            return details;
        }
    }

    /**
     * Values copied by getStats at one moment; later logging does not change an instance.
     */
    public static class AuditStats {
        private final long totalTransactions;
        private final long securityViolations;
        private final long vaultAccesses;
        private final int queueSize;
        private final boolean loggerRunning;

        public AuditStats(long totalTransactions, long securityViolations, long vaultAccesses,
                          int queueSize, boolean loggerRunning) {
            this.totalTransactions = totalTransactions;
            this.securityViolations = securityViolations;
            this.vaultAccesses = vaultAccesses;
            this.queueSize = queueSize;
            this.loggerRunning = loggerRunning;
        }

        public long getTotalTransactions() {
            return totalTransactions;
        }

        public long getSecurityViolations() {
            return securityViolations;
        }

        public long getVaultAccesses() {
            return vaultAccesses;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public boolean isLoggerRunning() {
            return loggerRunning;
        }

        @Override
        public String toString() {
            return String.format("AuditStats{transactions=%d, violations=%d, accesses=%d, queue=%d, running=%b}",
                    totalTransactions, securityViolations, vaultAccesses, queueSize, loggerRunning);
        }
    }
}
