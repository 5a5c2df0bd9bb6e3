/*
 * Drives the import command, the remaining admin commands and the metrics start through a running
 * plug-in in a temporary folder, checking console messages, stored vault contents and the log.
 * Each test gets a handler on the root logger that collects every log message into a list, which
 * the debug-item and metrics checks search. Import files are built with encodedVault in the format
 * the importer reads. Vault contents are read back by opening each vault with the command through
 * shown.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /pvimport, the remaining /pvadmin commands and bStats, through the commands.
 */
class ImportAndAdminTest {

    @TempDir
    Path folder;
    /**
     * A copy-on-write list, so the test can read it while records are published from other
     * threads.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override
        public void flush() {}
        @Override
        public void close() {}
    };

    @BeforeEach
    void captureLog() {
        // The handler goes on the root logger so that messages reach it whichever named logger
        // sends them. It is removed after each test so handlers do not pile up across tests.
        Logger.getLogger("").addHandler(capture);
    }

    @AfterEach
    void releaseLog() {
        Logger.getLogger("").removeHandler(capture);
    }

    /** A vault in the imported plug-in's form: inventory size, then each item's length and bytes. */
    private static String encodedVault(int size, ItemStack... items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The inventory size comes first as a four-byte big-endian int. No item count is written,
        // so the items run to the end of the bytes.
        out.writeInt(size);
        for (ItemStack item : items) {
            byte[] data = item.serializeAsBytes();
            // Each item is its byte length followed by its serialized bytes.
            out.writeInt(data.length);
            out.write(data);
        }
        // Base64 keeps the vault on one YAML line after its "vaultN: " key.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Inventory shown(TestServer host, Player player, int vault) {
        host.command(player, "pv " + vault);
        Inventory top = player.getOpenInventory().getTopInventory();
        // The returned inventory is read after the close, so assertions see the contents the vault
        // had while shown.
        host.run(player::closeInventory);
        return top;
    }

    @Test
    void importPutsEachVaultWhereTheCodeMapsIt() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Player player = host.join("Importer");
            player.setPermission("playervaultz.vaults.3", true);
            List<String> said = host.server.getConsoleSender().getMessages();
            // This first run, before any file exists, creates the import folder checked next.
            host.console("pvimport pvx");
            Path importFolder = folder.resolve("plugins/PlayerVaultZ/import/playervaultsx");
            assertTrue(Files.isDirectory(importFolder));

            ItemStack[] fifty = new ItemStack[50];
            for (int i = 0; i < fifty.length; i++) {
                // Makes forty-five coal stacks sized 1 to 45, then five diamond stacks sized 46 to
                // 50, for a 54-slot inventory.
                fifty[i] = new ItemStack(i < 45 ? Material.COAL : Material.DIAMOND, i + 1);
            }
            // Files are named by the player's UUID. someone.yml, whose name is no UUID, is the one
            // failure the run reports, since the player's file is imported.
            Files.writeString(importFolder.resolve(player.getUniqueId() + ".yml"), "vault1: " + encodedVault(54, fifty)
                    + "\nvault3: " + encodedVault(27, new ItemStack(Material.EMERALD, 3)) + "\n");
            Files.writeString(importFolder.resolve("someone.yml"), "vault1: " + encodedVault(27, new ItemStack(Material.STONE)) + "\n");

            host.console("pvimport pvx");
            assertTrue(said.contains("Failed: 1"), said.toString());
            // 51 is the fifty stacks of vault1 plus the one emerald stack of vault3, so stacks are
            // counted, not the items in them.
            assertEquals("Total items imported: 51", said.get(said.size() - 1));
            // Stack i lands in slot i, so slot 44 holds the 45th coal stack, of 45.
            assertEquals(new ItemStack(Material.COAL, 45), shown(host, player, 1).getItem(44));
            // A vault has 45 storage slots, so the five diamond stacks carry into vault 2. The
            // 50th stack (i = 49) lands in its slot 4.
            assertEquals(new ItemStack(Material.DIAMOND, 50), shown(host, player, 2).getItem(4));
            assertEquals(new ItemStack(Material.EMERALD, 3), shown(host, player, 3).getItem(0));

            Files.delete(importFolder.resolve(player.getUniqueId() + ".yml"));
            Files.delete(importFolder.resolve("someone.yml"));
            host.console("pvimport pvx");
            // With both files gone, the run reports that no files were found instead of importing
            // zero items.
            assertTrue(said.get(said.size() - 1).startsWith("No vault files found in: "));
            host.console("pvimport");
            // With no source named, the command prints its help, with the header four lines from
            // the end.
            assertEquals("=== PlayerVaultZ Working Import Commands ===", said.get(said.size() - 4));
        }
    }

    @Test
    void importCountsTheItemsCarriedIntoTheNextVault() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Player player = host.join("Carrier");
            // Here the folder is created directly, without the first empty run.
            Path importFolder = Files.createDirectories(folder.resolve("plugins/PlayerVaultZ/import/playervaultsx"));
            ItemStack[] fifty = new ItemStack[50];
            Arrays.fill(fifty, new ItemStack(Material.COAL));
            // Vault2's fifty stacks fill vault 2's 45 slots and carry five into vault 3, which
            // also gets its own emerald. The total still counts all 51.
            Files.writeString(importFolder.resolve(player.getUniqueId() + ".yml"), "vault2: " + encodedVault(54, fifty)
                    + "\nvault3: " + encodedVault(27, new ItemStack(Material.EMERALD)) + "\n");
            host.console("pvimport pvx");
            List<String> said = host.server.getConsoleSender().getMessages();
            assertEquals("Total items imported: 51", said.get(said.size() - 1));
        }
    }

    @Test
    void reloadPicksUpAChangedBlacklist() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Player player = host.join("Reloader");
            // Edited after the server started, the DIRT blacklist reaches the plug-in only through
            // the reload that follows.
            TestServer.settings(folder, "config.yml", "materials: []", "materials: [DIRT]");
            host.console("pvadmin reload");
            assertEquals("Plugin configuration reloaded successfully!", host.server.getConsoleSender().getMessages().get(0));
            host.command(player, "pv");
            host.run(() -> player.getInventory().setItem(0, new ItemStack(Material.DIRT)));
            // Picks the dirt up from the hotbar's first slot (raw 81) and tries to drop it into
            // vault slot 0.
            host.click(player, 81, ClickType.LEFT);
            host.click(player, 0, ClickType.LEFT);
            assertEquals("This item cannot be stored in vaults!", host.lastMessage(player));
            host.run(player::closeInventory);
        }
    }

    @Test
    void adminCommandsReportAndToggle() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Player player = host.join("Viewer");
            List<String> said = host.server.getConsoleSender().getMessages();
            host.console("pvadmin");
            assertEquals("PlayerVaultZ Admin Commands:", said.get(0));
            host.console("pvadmin info");
            assertTrue(said.contains("  Version: 1.0.0"), said.toString());
            assertTrue(said.contains("  Author: [Bellerix]"));

            host.command(player, "pv");
            // Exactly one vault is open, Viewer's, so refresh and clearcache each report one GUI.
            host.console("pvadmin refresh");
            assertEquals("Refreshed 1 open vault GUIs!", said.get(said.size() - 1));
            host.console("pvadmin clearcache");
            assertEquals("Refreshed 1 open vault GUIs", said.get(said.size() - 1));
            // Four gold ingots go into vault slot 0, and the close stores them for debugitem to
            // find.
            host.run(() -> player.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.GOLD_INGOT, 4)));
            host.run(player::closeInventory);

            host.console("pvadmin debug");
            assertTrue(host.plugin.isDebugMode());
            // Slot argument 1 finds the gold placed at index 0, so debugitem's slot counts from 1.
            host.console("pvadmin debugitem Viewer 1 1");
            assertTrue(log.stream().anyMatch(m -> m.contains("/pvadmin debugitem player=Viewer vault=1 slot=1 -> type=GOLD_INGOT, amount=4")), log.toString());
            host.console("pvadmin debug off");
            assertEquals(false, host.plugin.isDebugMode());
        }
    }

    @Test
    void metricsStartOnlyWithAPositivePluginId() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            // The bundled config has plugin-id 0, so the first start skips metrics.
            assertTrue(log.contains("[PlayerVaultZ] bStats plugin-id not set (bstats.plugin-id=0). Metrics not initialized."), log.toString());
        }
        // Written between the two starts, so only the second server reads plugin-id 4242.
        TestServer.settings(folder, "config.yml", "plugin-id: 0", "plugin-id: 4242");
        try (TestServer host = new TestServer(folder)) {
            assertTrue(log.contains("[PlayerVaultZ] bStats metrics initialized (plugin-id=4242)"), log.toString());
        }
    }
}
