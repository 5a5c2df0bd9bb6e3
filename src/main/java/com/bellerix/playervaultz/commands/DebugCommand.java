/*
 * Serves an admin-only debug command that reports save-queue metrics, inspects or force-saves one
 * vault, and runs two stress tests against the save queue, along with its tab completion.
 * onCommand checks permission, then dispatches on the lowercased first argument to one private
 * handler per subcommand. Handlers that need a vault resolve it through the vault manager's future
 * and reply from that future's callbacks, so replies can arrive after onCommand has returned.
 * Saves always go through the save queue, and the only mutable state is the repeating monitor
 * task, which each call to toggleMonitoring cancels and may replace.
 */
package com.bellerix.playervaultz.commands;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.storage.VaultSaveQueue;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.scheduler.BukkitTask;

/**
 * Debug command for save queue operations and race condition testing
 */
public class DebugCommand implements CommandExecutor, TabCompleter {

    /**
     * Owns the monitor timer task and supplies the logger that the monitor writes to.
     */
    private final PlayerVaultZ plugin;
    /**
     * The manager and queue are read from the plugin once here, so later replacements in the
     * plugin are not seen by this command.
     */
    private final VaultManager vaultManager;
    private final VaultSaveQueue saveQueue;
    /**
     * Null while monitoring is off; otherwise holds the running repeating task so that it can be
     * cancelled later.
     */
    private BukkitTask monitorTask;

    public DebugCommand(PlayerVaultZ plugin) {
        this.plugin = plugin;
        this.vaultManager = plugin.getVaultManager();
        this.saveQueue = plugin.getSaveQueue();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Denied senders get a message and true, so Bukkit does not also print the command's usage
        // text.
        if (!sender.hasPermission("playervaultz.debug")) {
            sender.sendMessage(Component.text("No permission to use debug commands", NamedTextColor.RED));
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lowercasing makes the subcommand match case-insensitively; arguments after the
        // subcommand keep their original case.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "stats":
                showSaveStats(sender);
                break;

            case "vault":
                // Only the minimum count is checked, so extra trailing arguments are ignored here
                // and in the other branches.
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /pvzdebug vault <player> <number>", NamedTextColor.RED));
                    return true;
                }
                showVaultStatus(sender, args[1], args[2]);
                break;

            case "force-save":
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /pvzdebug force-save <player> <number>", NamedTextColor.RED));
                    return true;
                }
                forceSave(sender, args[1], args[2]);
                break;

            case "pending":
                showPendingSaves(sender);
                break;

            case "test-race":
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /pvzdebug test-race <player> <number>", NamedTextColor.RED));
                    return true;
                }
                testRaceCondition(sender, args[1], args[2]);
                break;

            case "test-load":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pvzdebug test-load <iterations>", NamedTextColor.RED));
                    return true;
                }
                // Only the parse is guarded; zero or negative counts reach testLoad, where the
                // loop queues nothing.
                try {
                    testLoad(sender, Integer.parseInt(args[1]));
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid iteration count: " + args[1], NamedTextColor.RED));
                }
                break;

            case "monitor":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /pvzdebug monitor <on|off>", NamedTextColor.RED));
                    return true;
                }
                toggleMonitoring(sender, args[1]);
                break;

            default:
                sender.sendMessage(Component.text("Unknown subcommand: " + subcommand, NamedTextColor.RED));
                showHelp(sender);
                break;
        }

        // Always returning true means Bukkit never shows the usage message, even for unknown
        // subcommands, which get the help text instead.
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== PlayerVaultZ Debug Commands ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/pvzdebug stats - Show save queue statistics", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug vault <player> <num> - Show vault status", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug force-save <player> <num> - Force immediate save", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug pending - Show pending save operations", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug test-race <player> <num> - Test race condition prevention", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug test-load <iterations> - Run load testing", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/pvzdebug monitor <on|off> - Toggle save monitoring", NamedTextColor.YELLOW));
    }

    private void showSaveStats(CommandSender sender) {
        VaultSaveQueue.SaveQueueMetrics metrics = saveQueue.getMetrics();

        sender.sendMessage(Component.text("=== Save Queue Statistics ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Total Saves: " + metrics.totalSaves, NamedTextColor.GREEN));
        sender.sendMessage(Component.text("Duplicates Suppressed: " + metrics.duplicatesSuppressed, NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("Failed Saves: " + metrics.failedSaves, NamedTextColor.RED));
        sender.sendMessage(Component.text("Pending Saves: " + metrics.pendingSaves, NamedTextColor.BLUE));
        sender.sendMessage(Component.text("Last Save Time: " + metrics.lastSaveTimeMs + "ms", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("Average Save Time: " + metrics.averageSaveTimeMs + "ms", NamedTextColor.AQUA));

        // Health indicators
        if (metrics.averageSaveTimeMs > 1000) {
            sender.sendMessage(Component.text("⚠ WARNING: Average save time is high!", NamedTextColor.RED));
        } else if (metrics.averageSaveTimeMs > 500) {
            sender.sendMessage(Component.text("⚠ CAUTION: Save times are elevated", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text("✓ Save performance is good", NamedTextColor.GREEN));
        }

        // The guard also keeps the divisor positive, because at least one failure is in the sum.
        if (metrics.failedSaves > 0) {
            // This is the share of all saves tried that failed; for example, 3 failures and 197
            // successes print 1.50%.
            double failureRate = (double) metrics.failedSaves / (metrics.totalSaves + metrics.failedSaves) * 100;
            sender.sendMessage(Component.text(String.format("⚠ Failure rate: %.2f%%", failureRate), NamedTextColor.RED));
        }
    }

    private void showVaultStatus(CommandSender sender, String playerName, String vaultNumberStr) {
        try {
            // The UUID comes from Bukkit's name lookup; parsing happens after it, so a bad number
            // is reported only after the lookup has run.
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            int vaultNumber = Integer.parseInt(vaultNumberStr);

            // Everything in this callback runs when the vault future completes, which may be on
            // another thread; a null vault is reported as not found or not loaded.
            vaultManager.getVault(player.getUniqueId(), vaultNumber).thenAccept(vault -> {
                if (vault == null) {
                    sender.sendMessage(Component.text("Vault not found or not loaded", NamedTextColor.RED));
                    return;
                }

                sender.sendMessage(Component.text("=== Vault Status ===", NamedTextColor.GOLD));
                sender.sendMessage(Component.text("Owner: " + playerName, NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("Number: " + vaultNumber, NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("Is Dirty: " + vault.isDirty(), NamedTextColor.AQUA));
                sender.sendMessage(Component.text("Last Modified: " + vault.getLastModified(), NamedTextColor.AQUA));
                sender.sendMessage(Component.text("Change Count: " + vault.getChangeCount(), NamedTextColor.AQUA));
                sender.sendMessage(Component.text("Total Items: " + vault.getTotalItems(), NamedTextColor.GREEN));
                sender.sendMessage(Component.text("Page Count: " + vault.getPages().size(), NamedTextColor.GREEN));

                // Metadata with no last-saved time is shown as never saved, not as an error.
                if (vault.getMetadata().getLastSaved() != null) {
                    sender.sendMessage(Component.text("Last Saved: " + vault.getMetadata().getLastSaved(), NamedTextColor.BLUE));
                } else {
                    sender.sendMessage(Component.text("Never Saved", NamedTextColor.RED));
                }
            }).exceptionally(ex -> {
                sender.sendMessage(Component.text("Error loading vault: " + ex.getMessage(), NamedTextColor.RED));
                return null;
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr, NamedTextColor.RED));
        }
    }

    private void forceSave(CommandSender sender, String playerName, String vaultNumberStr) {
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            int vaultNumber = Integer.parseInt(vaultNumberStr);

            // The save is queued only after the vault resolves, so a missing vault never reaches
            // the queue.
            vaultManager.getVault(player.getUniqueId(), vaultNumber).thenAccept(vault -> {
                if (vault == null) {
                    sender.sendMessage(Component.text("Vault not found", NamedTextColor.RED));
                    return;
                }

                sender.sendMessage(Component.text("Forcing save for vault " + playerName + "#" + vaultNumber + "...",
                                                 NamedTextColor.YELLOW));

                // Timing starts just before queueing, so the reported duration covers queue wait
                // plus the save itself.
                long startTime = System.currentTimeMillis();
                // IMMEDIATE priority with reason FORCE is passed; whether the queue still skips a
                // clean vault is shown by its NOT_NEEDED result below.
                CompletableFuture<VaultSaveQueue.SaveResult> saveFuture = saveQueue.queueSave(vault, VaultSaveQueue.SavePriority.IMMEDIATE, VaultSaveQueue.SaveReason.FORCE);

                saveFuture.thenAccept(result -> {
                    long duration = System.currentTimeMillis() - startTime;
                    // Three outcomes are reported: SUCCESS with the elapsed time, NOT_NEEDED for a
                    // clean vault, and any other result as a failure.
                    if (result == VaultSaveQueue.SaveResult.SUCCESS) {
                        sender.sendMessage(Component.text("✓ Save completed in " + duration + "ms", NamedTextColor.GREEN));
                    } else if (result == VaultSaveQueue.SaveResult.NOT_NEEDED) {
                        sender.sendMessage(Component.text("ℹ Save not needed (vault was clean)", NamedTextColor.BLUE));
                    } else {
                        sender.sendMessage(Component.text("✗ Save failed!", NamedTextColor.RED));
                    }
                }).exceptionally(ex -> {
                    sender.sendMessage(Component.text("✗ Save error: " + ex.getMessage(), NamedTextColor.RED));
                    return null;
                });
            }).exceptionally(ex -> {
                sender.sendMessage(Component.text("✗ Save error: " + ex.getMessage(), NamedTextColor.RED));
                return null;
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr, NamedTextColor.RED));
        }
    }

    private void showPendingSaves(CommandSender sender) {
        // Reads a single metrics snapshot; the count may change right after it is shown.
        VaultSaveQueue.SaveQueueMetrics metrics = saveQueue.getMetrics();

        sender.sendMessage(Component.text("=== Pending Save Operations ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Currently Pending: " + metrics.pendingSaves, NamedTextColor.YELLOW));

        if (metrics.pendingSaves > 0) {
            sender.sendMessage(Component.text("⚠ Operations are queued - check for database issues", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text("✓ No pending operations", NamedTextColor.GREEN));
        }
    }

    /**
     * Checks duplicate suppression by marking one vault dirty and queuing ten HIGH-priority saves
     * of it in a tight loop.
     */
    private void testRaceCondition(CommandSender sender, String playerName, String vaultNumberStr) {
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            int vaultNumber = Integer.parseInt(vaultNumberStr);

            sender.sendMessage(Component.text("Testing race condition prevention...", NamedTextColor.YELLOW));

            vaultManager.getVault(player.getUniqueId(), vaultNumber).thenAccept(vault -> {
                if (vault == null) {
                    sender.sendMessage(Component.text("Vault not found", NamedTextColor.RED));
                    return;
                }

                // Marking the vault dirty first means the saves have real work, so a NOT_NEEDED
                // shortcut does not hide the behaviour being tested.
                vault.markDirty();

                // Queue multiple saves simultaneously
                List<CompletableFuture<VaultSaveQueue.SaveResult>> futures = new ArrayList<>();
                long startTime = System.currentTimeMillis();
                // The baseline is taken before queueing so the check below compares against the
                // counter at test start rather than its running total.
                int suppressedBefore = saveQueue.getMetrics().duplicatesSuppressed;

                // All ten requests are queued back to back without waiting, so later ones arrive
                // while earlier ones are still pending.
                for (int i = 0; i < 10; i++) {
                    futures.add(saveQueue.queueSave(vault, VaultSaveQueue.SavePriority.HIGH, VaultSaveQueue.SaveReason.API));
                }

                // allOf completes once all ten futures finish; if any of them completes
                // exceptionally, allOf does too and this callback does not run.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    long duration = System.currentTimeMillis() - startTime;
                    VaultSaveQueue.SaveQueueMetrics metrics = saveQueue.getMetrics();

                    sender.sendMessage(Component.text("Race condition test completed in " + duration + "ms", NamedTextColor.GREEN));
                    sender.sendMessage(Component.text("Duplicates suppressed: " + metrics.duplicatesSuppressed, NamedTextColor.AQUA));
                    // Working means duplicates were suppressed during this test and no save failed
                    if (metrics.duplicatesSuppressed > suppressedBefore
                            && futures.stream().noneMatch(f -> f.join() == VaultSaveQueue.SaveResult.FAILED)) {
                        sender.sendMessage(Component.text("✓ Race condition prevention working!", NamedTextColor.GREEN));
                    } else {
                        sender.sendMessage(Component.text("✗ Race condition prevention failed: no duplicate was suppressed or a save failed", NamedTextColor.RED));
                    }
                });
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid vault number: " + vaultNumberStr, NamedTextColor.RED));
        }
    }

    /**
     * Uses a new Vault with a random owner and number 999, so the test does not touch any existing
     * vault.
     */
    private void testLoad(CommandSender sender, int iterations) {
        sender.sendMessage(Component.text("Starting load test with " + iterations + " iterations...", NamedTextColor.YELLOW));

        UUID testUUID = UUID.randomUUID();
        Vault testVault = new Vault(testUUID, 999);
        long startTime = System.currentTimeMillis();

        List<CompletableFuture<VaultSaveQueue.SaveResult>> futures = new ArrayList<>();

        for (int i = 0; i < iterations; i++) {
            // Each iteration marks the vault dirty again before queueing, so every request carries
            // changes; all requests target the same vault.
            testVault.markDirty();
            futures.add(saveQueue.queueSave(testVault, VaultSaveQueue.SavePriority.NORMAL, VaultSaveQueue.SaveReason.API));
        }

        // As in the race test, a failed future makes allOf fail and skips this report.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            long duration = System.currentTimeMillis() - startTime;
            VaultSaveQueue.SaveQueueMetrics metrics = saveQueue.getMetrics();

            sender.sendMessage(Component.text("=== Load Test Results ===", NamedTextColor.GOLD));
            sender.sendMessage(Component.text("Duration: " + duration + "ms", NamedTextColor.AQUA));
            // Throughput is scaled from milliseconds to seconds; for example, 200 iterations in
            // 400 ms gives 500 operations per second. A run under 1 ms counts as 1 ms.
            sender.sendMessage(Component.text("Operations/second: " + (iterations * 1000.0 / Math.max(1, duration)), NamedTextColor.AQUA));
            // These figures come from the queue's shared metrics, not from a count kept for this
            // run.
            sender.sendMessage(Component.text("Average time per save: " + metrics.averageSaveTimeMs + "ms", NamedTextColor.AQUA));
            sender.sendMessage(Component.text("Duplicates suppressed: " + metrics.duplicatesSuppressed, NamedTextColor.YELLOW));

            // The bands allow 10 ms and 50 ms per iteration; for example, 100 iterations taking
            // 800 ms beat 1000 and count as excellent, while 3000 ms is under 5000 and counts as
            // good. With zero iterations both limits are 0, so the slow message prints.
            if (duration < iterations * 10) {
                sender.sendMessage(Component.text("✓ Excellent performance!", NamedTextColor.GREEN));
            } else if (duration < iterations * 50) {
                sender.sendMessage(Component.text("✓ Good performance", NamedTextColor.YELLOW));
            } else {
                sender.sendMessage(Component.text("⚠ Performance may be slow", NamedTextColor.RED));
            }
        });
    }

    private void toggleMonitoring(CommandSender sender, String state) {
        // Only "on", in any case, enables monitoring; any other word, not just "off", turns it
        // off.
        boolean enable = state.equalsIgnoreCase("on");

        // The old task is cancelled first so that repeating "on" restarts the timer instead of
        // running two of them.
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }

        if (enable) {
            // Start monitoring task
            monitorTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                VaultSaveQueue.SaveQueueMetrics metrics = saveQueue.getMetrics();

                // Logs only when saves are pending or the last save took over 1000 ms, so a
                // healthy idle queue writes nothing.
                if (metrics.pendingSaves > 0 || metrics.lastSaveTimeMs > 1000) {
                    plugin.getLogger().info(String.format(
                        "[MONITOR] Pending: %d, Last save: %dms, Failed: %d",
                        metrics.pendingSaves, metrics.lastSaveTimeMs, metrics.failedSaves
                    ));
                }
            }, 0L, 100L); // Every 5 seconds

            sender.sendMessage(Component.text("✓ Save monitoring enabled", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("✓ Save monitoring disabled", NamedTextColor.YELLOW));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions, which keeps the subcommand names hidden
        // from them.
        if (!sender.hasPermission("playervaultz.debug")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            // The full list is returned whatever the sender has typed so far; it is not filtered
            // by prefix.
            return Arrays.asList("stats", "vault", "force-save", "pending", "test-race", "test-load", "monitor");
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("monitor")) {
                return Arrays.asList("on", "off");
            }
            // For subcommands whose second argument is a player, null makes Bukkit fall back to
            // its default completion of online player names.
            if (args[0].equalsIgnoreCase("vault") || args[0].equalsIgnoreCase("force-save") || args[0].equalsIgnoreCase("test-race")) {
                return null; // Player name completion
            }
        }

        // Third and later arguments, including vault numbers and iteration counts, get no
        // suggestions.
        return new ArrayList<>();
    }
}
