/*
 * Integration tests that start one TestServer in a temporary folder, with config.yml edited to
 * keep three backups per vault in vault-backups and to back up on join, and then drive the plugin
 * through console and player commands and simulated clicks. Vault contents are set and saved
 * straight through the vault manager. Results are checked from backup file names on disk, the last
 * console or player message, and the first slot shown when the owner opens the vault. All tests
 * share the server and backup folder, so each uses its own player names, and file checks filter by
 * that player's UUID prefix.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerix.playervaultz.backup.VaultRestoreGUI;
import com.bellerix.playervaultz.core.vault.Vault;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backups and restore through /pvadmin and the restore screens, with backup.retention.max-backups 3,
 * backup.storage.folder vault-backups and join backups on.
 */
class BackupTest {

    @TempDir
    static Path folder;
    static TestServer host;
    static Path backups;

    @BeforeAll
    static void start() throws Exception {
        // Text pairs applied to config.yml: max-backups to 3, the backup folder to vault-backups,
        // and player-join backups on, the join section matched with its indentation.
        TestServer.settings(folder, "config.yml", "max-backups: 15", "max-backups: 3", "folder: backups", "folder: vault-backups",
                "player-join:\n      enabled: false", "player-join:\n      enabled: true");
        host = new TestServer(folder);
        // The configured backup folder, listed by files() to see what was written.
        backups = folder.resolve("plugins/PlayerVaultZ/vault-backups");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** Sets the vault's first slot to the item and saves it, as setup. */
    private static void store(Player owner, int vaultNumber, ItemStack item) {
        Vault vault = host.plugin.getVaultManager().getOrCreateVault(owner.getUniqueId(), vaultNumber).join();
        vault.setItem(1, 0, item);
        // The save must report true, so a failed save stops the test at setup rather than at a
        // later assertion.
        assertTrue(host.plugin.getVaultManager().saveVault(vault).join());
    }

    private static ItemStack firstSlotShown(Player owner, int vaultNumber) {
        // Opens the vault as its owner, reads slot 0 of the top inventory and closes it again, so
        // later steps start with no vault open.
        host.command(owner, "pv " + vaultNumber);
        ItemStack item = owner.getOpenInventory().getTopInventory().getItem(0);
        host.run(owner::closeInventory);
        return item;
    }

    private static List<String> files(String prefix) throws Exception {
        try (Stream<Path> list = Files.list(backups)) {
            // Sorted by name so results are stable and get(0) picks the same match every run.
            return list.map(p -> p.getFileName().toString()).filter(n -> n.startsWith(prefix)).sorted().toList();
        }
    }

    private static String last(List<String> messages) {
        // Throws if no message was sent yet.
        return messages.get(messages.size() - 1);
    }

    @Test
    void restoreByCommandPutsTheBackedUpItemsBack() throws Exception {
        Player owner = host.join("Restored");
        store(owner, 1, new ItemStack(Material.DIAMOND, 5));
        host.console("pvadmin backup Restored 1");
        store(owner, 1, new ItemStack(Material.DIRT, 1));
        // Manual backup file names start with the owner's UUID, the vault number and "manual".
        String file = files(owner.getUniqueId() + "_1_manual_").get(0);

        host.console("pvadmin restore Restored 1 " + file);
        assertEquals("Vault restored: Vault restored from " + file, last(host.server.getConsoleSender().getMessages()));
        // The diamonds saved before the dirt overwrote them are back.
        assertEquals(new ItemStack(Material.DIAMOND, 5), firstSlotShown(owner, 1));
    }

    @Test
    void confirmRestoreAllRestoresEveryVaultAtTheTimestamp() throws Exception {
        Player owner = host.join("Everything");
        // Grants access to a second vault so the backupall covers two.
        owner.setPermission("playervaultz.vaults.2", true);
        store(owner, 1, new ItemStack(Material.EMERALD, 1));
        store(owner, 2, new ItemStack(Material.GOLD_INGOT, 2));
        host.console("pvadmin backupall Everything");
        store(owner, 1, null);
        store(owner, 2, null);

        String one = files(owner.getUniqueId() + "_1_manual_").get(0);
        String two = files(owner.getUniqueId() + "_2_manual_").get(0);
        // Takes the 19 characters ending seven before the end of the name; the two files are
        // written a moment apart and may differ at the end, so the loop trims trailing characters
        // until vault 2's name contains the same prefix, which restoreall then matches.
        String timestamp = one.substring(one.length() - 26, one.length() - 7);
        while (!two.contains(timestamp)) {
            timestamp = timestamp.substring(0, timestamp.length() - 1);
        }
        host.console("pvadmin restoreall Everything " + timestamp);
        // restoreall only asks for confirmation; nothing is restored until confirm-restoreall.
        assertEquals("Type '/pvadmin confirm-restoreall Everything " + timestamp + "' to proceed",
                last(host.server.getConsoleSender().getMessages()));
        host.console("pvadmin confirm-restoreall Everything " + timestamp);
        // Both vaults match the shared timestamp prefix, so there are two restores.
        assertEquals("Bulk restore completed: 2 successful, 0 failed", last(host.server.getConsoleSender().getMessages()));
        assertEquals(Material.EMERALD, firstSlotShown(owner, 1).getType());
        assertEquals(Material.GOLD_INGOT, firstSlotShown(owner, 2).getType());
    }

    @Test
    void matchingAndRetentionKeepToTheVaultAndItsNewestBackups() throws Exception {
        Player owner = host.join("Kept");
        String prefix = owner.getUniqueId() + "_";
        store(owner, 1, new ItemStack(Material.STONE));
        // Older backups of vault 1, and one of vault 10
        for (String name : List.of("1_manual_2020-01-01_00-00-01", "1_vault_close_2020-01-01_00-00-02",
                "1_manual_2020-01-01_00-00-03", "10_manual_2020-01-01_00-00-00")) {
            // Hand-written files named like the plugin's own backups, each with an empty vault
            // section.
            Files.writeString(backups.resolve(prefix + name + ".yml"), "vault: {}\n");
        }
        host.console("pvadmin listbackups Kept 1");
        // Vault 10's file must not appear for vault 1, though its name also starts with the prefix
        // followed by "1".
        assertFalse(host.server.getConsoleSender().getMessages().stream().anyMatch(m -> m.contains(prefix + "10_")));

        // The new manual backup makes four for vault 1; with max-backups 3 the oldest, 00-00-01,
        // goes while the vault_close one from 00-00-02 stays, so retention orders by time across
        // backup kinds.
        host.console("pvadmin backup Kept 1");
        List<String> vaultOne = files(prefix + "1_");
        assertEquals(3, vaultOne.size(), vaultOne.toString());
        assertFalse(vaultOne.contains(prefix + "1_manual_2020-01-01_00-00-01.yml"));
        assertTrue(vaultOne.contains(prefix + "1_vault_close_2020-01-01_00-00-02.yml"));
        // Vault 10's file is neither counted toward vault 1's limit nor deleted.
        assertEquals(1, files(prefix + "10_").size());
    }

    @Test
    void restoreScreensTakeItemsAndRestoreAfterTheConfirmingClick() throws Exception {
        Player owner = host.join("Screened");
        Player admin = host.join("Restorer");
        admin.setOp(true);
        store(owner, 1, new ItemStack(Material.NETHER_STAR, 1));
        host.console("pvadmin backup Screened 1");
        store(owner, 1, null);

        host.command(admin, "pvadmin restoregui Screened 1");
        assertTrue(admin.getOpenInventory().getTitle().contains("Select Backup"));
        // Slot 0 of the backup list opens that backup's contents; a click on slot 0 there takes
        // the item into the admin's inventory.
        host.click(admin, 0, ClickType.LEFT);
        assertTrue(admin.getOpenInventory().getTitle().contains("Restore:"));
        host.click(admin, 0, ClickType.LEFT);
        assertEquals(Material.NETHER_STAR, admin.getInventory().getItem(0).getType());
        // Back to the backup list and in again, as the taken item is no longer in the screen's backup
        host.click(admin, 49, ClickType.LEFT);
        host.click(admin, 0, ClickType.LEFT);

        // Slot 47 restores the current page and needs two clicks; after the first one the vault is
        // still empty.
        host.click(admin, 47, ClickType.LEFT);
        assertEquals("This may overwrite existing items. Click Restore Page again to confirm.", host.lastMessage(admin));
        assertNull(firstSlotShown(owner, 1));
        host.click(admin, 47, ClickType.LEFT);
        assertEquals(Material.NETHER_STAR, firstSlotShown(owner, 1).getType());

        store(owner, 1, null);
        // Slot 51 restores every page, again only on the second click.
        host.click(admin, 51, ClickType.LEFT);
        assertEquals("Click Restore All again to confirm this dangerous operation.", host.lastMessage(admin));
        host.click(admin, 51, ClickType.LEFT);
        assertTrue(admin.getMessages().contains("=== FULL VAULT RESTORATION COMPLETE ==="));
        assertEquals(Material.NETHER_STAR, firstSlotShown(owner, 1).getType());
    }

    @Test
    void restoreScreensLeaveTheViewersItemsAndGiveEachItemOnceToItsPage() throws Exception {
        Player owner = host.join("Paged");
        Player admin = host.join("Careful");
        admin.setOp(true);
        Vault vault = host.plugin.getVaultManager().getOrCreateVault(owner.getUniqueId(), 1).join();
        vault.setItem(1, 0, new ItemStack(Material.DIAMOND, 64));
        vault.setItem(2, 0, new ItemStack(Material.EMERALD));
        assertTrue(host.plugin.getVaultManager().saveVault(vault).join());
        host.console("pvadmin backup Paged 1");
        vault.setItem(1, 0, null);
        vault.setItem(2, 0, null);
        assertTrue(host.plugin.getVaultManager().saveVault(vault).join());

        // A shift-click in the viewer's own inventory moves nothing into either screen
        host.run(() -> admin.getInventory().setItem(0, new ItemStack(Material.STICK)));
        host.command(admin, "pvadmin restoregui Paged 1");
        // Raw slot 81 is the viewer's hotbar slot 0 below a 54-slot screen (54 + 27 main-inventory
        // slots); the stick must not move.
        host.click(admin, 81, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.STICK), admin.getInventory().getItem(0));
        host.click(admin, 0, ClickType.LEFT);
        host.click(admin, 81, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.STICK), admin.getInventory().getItem(0));

        // Only 4 of the 64 diamonds fit; the rest stay, and once taken, a page restore doesn't give them again
        host.run(() -> {
            // Slot 0's 60 diamonds leave room for 4 of the stack, and every other storage slot
            // holds full dirt.
            for (int i = 0; i < 36; i++) {
                admin.getInventory().setItem(i, i == 0 ? new ItemStack(Material.DIAMOND, 60) : new ItemStack(Material.DIRT, 64));
            }
        });
        host.click(admin, 0, ClickType.LEFT);
        // The 60 diamonds that did not fit are still shown in the screen.
        assertEquals(new ItemStack(Material.DIAMOND, 60), admin.getOpenInventory().getTopInventory().getItem(0));
        host.run(() -> admin.getInventory().clear());
        // After clearing, this click takes the other 60, so the backup screen's page no longer
        // holds diamonds when it is restored.
        host.click(admin, 0, ClickType.LEFT);
        host.click(admin, 47, ClickType.LEFT);
        host.click(admin, 47, ClickType.LEFT);
        assertNull(firstSlotShown(owner, 1));

        // Restoring the second page writes the vault's second page
        host.click(admin, 53, ClickType.LEFT);
        host.click(admin, 47, ClickType.LEFT);
        host.click(admin, 47, ClickType.LEFT);
        // Read straight from storage to check what the restore wrote.
        Vault stored = host.plugin.getStorageManager().loadVault(owner.getUniqueId(), 1).join();
        assertNull(stored.getOrCreatePage(1).getItems()[0]);
        assertEquals(new ItemStack(Material.EMERALD), stored.getOrCreatePage(2).getItems()[0]);
        host.run(admin::closeInventory);
    }

    @Test
    void restoreAllOverAnOpenVaultClosesItFirstAndBacksUpWhatWasThere() throws Exception {
        Player owner = host.join("Watcher");
        Player admin = host.join("Overwriter");
        admin.setOp(true);
        store(owner, 1, new ItemStack(Material.NETHER_STAR, 1));
        host.console("pvadmin backup Watcher 1");
        host.command(owner, "pv");
        // An unsaved change made while the owner has the vault open.
        host.run(() -> owner.getOpenInventory().getTopInventory().setItem(1, new ItemStack(Material.DIRT, 3)));

        host.command(admin, "pvadmin restoregui Watcher 1");
        host.click(admin, 0, ClickType.LEFT);
        host.click(admin, 51, ClickType.LEFT);
        host.click(admin, 51, ClickType.LEFT);
        // The test server reports no open view once the owner's vault has been closed.
        assertNull(owner.getOpenInventory());
        Vault stored = host.plugin.getStorageManager().loadVault(owner.getUniqueId(), 1).join();
        assertEquals(new ItemStack(Material.NETHER_STAR, 1), stored.getOrCreatePage(1).getItems()[0]);
        // The dirt from the open view did not end up over the restored contents.
        assertNull(stored.getOrCreatePage(1).getItems()[1]);

        // The vault as it was before the restore, unsaved dirt included, is kept as a pre_restore
        // backup and read back as gzip-compressed YAML.
        String preRestore = files(owner.getUniqueId() + "_1_pre_restore_").get(0);
        try (Reader in = new InputStreamReader(new GZIPInputStream(Files.newInputStream(backups.resolve(preRestore))))) {
            // Slot 1 of page 1 in that backup holds the 3 dirt.
            assertEquals(new ItemStack(Material.DIRT, 3), YamlConfiguration.loadConfiguration(in).getList("pages.1.contents").get(1));
        }
    }

    @Test
    void restoreGuiWithAFileReadsTheConfiguredBackupFolder() throws Exception {
        Player owner = host.join("Direct");
        store(owner, 1, new ItemStack(Material.APPLE, 3));
        host.console("pvadmin backup Direct 1");
        var backup = host.plugin.getBackupManager().listBackups(owner.getUniqueId(), 1).get(0);
        Player admin = host.join("Opener");
        // Built straight from a listed backup without a command, so the file must be found in the
        // configured vault-backups folder.
        VaultRestoreGUI gui = VaultRestoreGUI.fromBackupFile(host.plugin, admin, owner.getUniqueId(), 1, backup, false);
        host.run(gui::open);
        assertEquals(new ItemStack(Material.APPLE, 3), admin.getOpenInventory().getTopInventory().getItem(0));
        host.run(admin::closeInventory);
    }

    @Test
    void joiningBacksUpTheVaultsThatHoldItems() throws Exception {
        Player owner = host.join("Returning");
        store(owner, 1, new ItemStack(Material.BREAD, 6));
        // Quitting and joining again under the same name triggers the join backup.
        host.run(() -> host.server.quit(owner));
        host.join("Returning");
        // Vault 1 holds bread, so exactly one player_join backup is written for it.
        assertEquals(1, files(owner.getUniqueId() + "_1_player_join_").size());
    }

    @Test
    void emptyingMostOfAVaultWritesALossDetectionBackup() throws Exception {
        Player owner = host.join("Loser");
        host.command(owner, "pv");
        // Eight different items, one per slot, so the vault holds eight occupied slots before
        // emptying.
        Material[] kinds = {Material.STONE, Material.DIRT, Material.APPLE, Material.BREAD, Material.COAL,
                Material.PAPER, Material.BOOK, Material.STICK};
        for (int i = 0; i < kinds.length; i++) {
            owner.getOpenInventory().getTopInventory().setItem(i, new ItemStack(kinds[i]));
        }
        host.run(owner::closeInventory);
        host.command(owner, "pv");
        // Removes 7 of the 8 items, leaving only slot 0, and closing then writes one
        // loss_detection backup.
        for (int i = 1; i < kinds.length; i++) {
            owner.getOpenInventory().getTopInventory().setItem(i, null);
        }
        host.run(owner::closeInventory);
        assertEquals(1, files(owner.getUniqueId() + "_1_loss_detection_").size());
    }

    @Test
    void adminMistakesGetTheirMessages() {
        List<String> said = host.server.getConsoleSender().getMessages();
        // Each mistake is checked against the last console message only.
        host.console("pvadmin backup Nobody 1");
        assertEquals("Player not found: Nobody", last(said));
        host.join("Careless");
        // Zero is below the allowed range of 1 to 1000.
        host.console("pvadmin backup Careless 0");
        assertEquals("Invalid vault number. Must be between 1 and 1000", last(said));
        host.console("pvadmin restore Careless 1 missing.yml");
        assertEquals("Restore failed: Backup file not found: missing.yml", last(said));
        host.console("pvadmin listbackups Careless x");
        assertEquals("Invalid vault number: x", last(said));
    }
}
