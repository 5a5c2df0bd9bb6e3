package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerix.playervaultz.core.storage.serialization.ItemSerializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultStorageTest {

    /**
     * JUnit gives each test a new empty folder, and every TestServer in that test uses it as its
     * server directory, which is what lets a restart see earlier data.
     */
    @TempDir
    Path folder;

    @Test
    void itemsPlacedByClicksAreThereAfterARestart() throws Exception {
        // Closing this TestServer at the end of the block is the restart point, so the page must
        // be in vaults.db by then.
        try (TestServer host = new TestServer(folder)) {
            assertTrue(host.plugin.isInitialized());
            Player alice = host.join("Alice");
            host.run(() -> alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 5)));
            host.command(alice, "pv");
            // A page has 54 slots, which is also the raw-slot offset where the player's own
            // inventory starts in the view.
            assertEquals(54, host.view(alice).getTopInventory().getSize());
            host.click(alice, 54 + 27, ClickType.LEFT); // hotbar slot 0 onto the cursor
            // With the diamonds on the cursor, clicking the empty vault slot 0 drops all 5 of them
            // there.
            host.click(alice, 0, ClickType.LEFT);
            host.run(alice::closeInventory);
        }
        assertTrue(Files.exists(folder.resolve("plugins/PlayerVaultZ/vaults.db")));

        try (TestServer host = new TestServer(folder)) {
            // The same name gives the same offline UUID as before, so Alice reaches the page she
            // filled.
            Player alice = host.join("Alice");
            host.command(alice, "pv");
            assertEquals(new ItemStack(Material.DIAMOND, 5), host.view(alice).getTopInventory().getItem(0));

            // Alice may only open vault 1, so page 2 is refused with a message instead of opening.
            host.command(alice, "pv 2");
            assertEquals("You can only access vaults 1-1!", host.lastMessage(alice));
            host.console("pv");
            assertTrue(host.server.getConsoleSender().getMessages().contains("This command can only be used by players!"));
        }
    }

    @Test
    void aStoredPageThatCannotBeReadFailsTheOpenAndIsKept() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Player bob = host.join("Bob");
            host.run(() -> bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 5)));
            host.command(bob, "pv");
            // 81 is 54 + 27, the first hotbar slot, as in the first test.
            host.click(bob, 81, ClickType.LEFT);
            host.click(bob, 0, ClickType.LEFT);
            host.run(bob::closeInventory);
        }
        String db = "jdbc:sqlite:" + folder.resolve("plugins/PlayerVaultZ/vaults.db");
        try (Connection conn = DriverManager.getConnection(db); Statement st = conn.createStatement()) {
            // There is no WHERE clause, so every row in vault_pages gets the same five bytes.
            st.executeUpdate("UPDATE vault_pages SET items_data = X'0102030405'");
        }
        // This confirms that the serializer itself rejects these bytes, which is what makes the
        // next open fail.
        assertFalse(new ItemSerializer().isValidData(new byte[] {1, 2, 3, 4, 5}));

        try (TestServer host = new TestServer(folder)) {
            Player bob = host.join("Bob");
            host.command(bob, "pv");
            assertEquals("Failed to load vault", host.lastMessage(bob));
        }
        // After the failed open and the shutdown, the row must still hold the unreadable bytes and
        // must not have been replaced by an empty page.
        try (Connection conn = DriverManager.getConnection(db); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT hex(items_data) FROM vault_pages")) {
            assertTrue(rs.next());
            assertEquals("0102030405", rs.getString(1));
        }
    }
}
