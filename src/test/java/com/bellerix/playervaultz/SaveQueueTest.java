/*
 * Exercises the save queue against the plug-in's SQLite database: a save that succeeds, a save
 * that keeps failing, and the save-related debug commands. Each save is queued with immediate
 * priority, and the test blocks on its returned future. It then checks database rows, debug
 * statistics and the security log files directly.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerix.playervaultz.core.storage.VaultSaveQueue;
import com.bellerix.playervaultz.core.vault.Vault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveQueueTest {

    @TempDir
    Path folder;

    private Connection database() throws SQLException {
        // Opens the plug-in's own database file next to the running plug-in, so tests can count
        // rows or break the schema.
        return DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/PlayerVaultZ/vaults.db"));
    }

    private Vault dirtyVault(UUID owner) {
        Vault vault = new Vault(owner, 1);
        // Gives the vault an item on page 1 so the save has content to write.
        vault.setItem(1, 0, new ItemStack(Material.DIAMOND, 3));
        return vault;
    }

    private VaultSaveQueue.SaveResult save(TestServer host, Vault vault) throws Exception {
        return host.plugin.getSaveQueue()
                .queueSave(vault, VaultSaveQueue.SavePriority.IMMEDIATE, VaultSaveQueue.SaveReason.FORCE)
                .get(10, TimeUnit.SECONDS);
    }

    @Test
    void aSuccessfulSaveIsInTheDatabaseWhenItsFutureCompletes() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            UUID owner = UUID.randomUUID();
            assertEquals(VaultSaveQueue.SaveResult.SUCCESS, save(host, dirtyVault(owner)));
            try (Connection c = database(); ResultSet rs = c.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM vault_pages p JOIN vaults v ON p.vault_id = v.id WHERE v.owner_uuid = '" + owner + "'")) {
                // Exactly one page row exists for this owner by the time the future completed.
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void aFailingSaveReportsFailedAfterTheConfiguredAttemptsAndIsLogged() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            try (Connection c = database()) {
                // With the pages table dropped, every attempt to write a page fails.
                c.createStatement().execute("DROP TABLE vault_pages");
            }
            long started = System.currentTimeMillis();
            assertEquals(VaultSaveQueue.SaveResult.FAILED, save(host, dirtyVault(UUID.randomUUID())));
            // Three attempts with 100 ms and 200 ms pauses between them
            assertTrue(System.currentTimeMillis() - started >= 300);

            host.console("pvzdebug stats");
            List<String> said = host.server.getConsoleSender().getMessages();
            // One save was made and it failed, hence the 100.00% failure rate.
            assertTrue(said.contains("Failed Saves: 1"), said.toString());
            assertTrue(said.contains("⚠ Failure rate: 100.00%"), said.toString());

            // Shuts the security manager down and pauses before its log files are read from disk.
            host.plugin.getSecurityManager().shutdown();
            Thread.sleep(200);
            try (Stream<Path> logs = Files.list(folder.resolve("plugins/PlayerVaultZ/security-logs"))) {
                Path violations = logs.filter(p -> p.getFileName().toString().startsWith("security_violation_")).findFirst().orElseThrow();
                // The failure is recorded as a SYSTEM entry of type SAVE_FAILURE in the violations
                // file.
                assertTrue(Files.readString(violations).contains("SYSTEM,SAVE_FAILURE"));
            }
        }
    }

    @Test
    void debugCommandJobsRunThroughTheCommand() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            host.join("Alice");
            // Opening and closing the vault gives Alice a vault 1 for the debug jobs to act on.
            host.command(host.server.getPlayerExact("Alice"), "pv");
            host.run(() -> host.server.getPlayerExact("Alice").closeInventory());
            List<String> said = host.server.getConsoleSender().getMessages();

            host.console("pvzdebug force-save Alice 1");
            assertTrue(said.stream().anyMatch(m -> m.startsWith("✓ Save completed in")), said.toString());
            host.console("pvzdebug vault Alice 1");
            assertTrue(said.stream().anyMatch(m -> m.startsWith("Last Saved: ")), said.toString());
            host.console("pvzdebug pending");
            // Once the forced save has completed, nothing is left pending.
            assertTrue(said.contains("✓ No pending operations"));
            host.console("pvzdebug test-race Alice 1");
            assertTrue(said.contains("✓ Race condition prevention working!"));
            host.console("pvzdebug test-load 5");
            assertTrue(said.contains("=== Load Test Results ==="));
            host.console("pvzdebug monitor on");
            host.console("pvzdebug monitor off");
            assertTrue(said.contains("✓ Save monitoring disabled"));
            // Non-numeric vault and iteration arguments each get their own message.
            host.console("pvzdebug vault Alice x");
            assertTrue(said.contains("Invalid vault number: x"));
            host.console("pvzdebug test-load many");
            assertTrue(said.contains("Invalid iteration count: many"));
        }
    }
}
