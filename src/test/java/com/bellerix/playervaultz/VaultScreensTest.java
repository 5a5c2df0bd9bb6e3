/*
 * Runs one plug-in instance for the whole class, with BEDROCK blacklisted and one NBT tag listed.
 * It drives /pv, the vault screen's buttons, the anvil search and the vault selector the way
 * players would. Each test joins players under its own names, so stored vaults from one test do
 * not cross into another. Contents are set up either by clicking items in through playerWithVault
 * or, in one test, through the vault manager. They are checked by reading the open view's top
 * inventory and each player's last message.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerix.playervaultz.ui.VaultGUI;
import com.bellerix.playervaultz.ui.search.SearchResultsGUI;
import com.bellerix.playervaultz.ui.selector.IconSelectorGUI;
import com.bellerix.playervaultz.ui.selector.ItemPickerGUI;
import com.bellerix.playervaultz.ui.selector.VaultSelectorGUI;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /pv command, the vault screen's buttons, search and the vault selector, each through the
 * plug-in's own command and click handling. Raw slot 81 is the hotbar's first slot under a vault.
 */
class VaultScreensTest {

    @TempDir
    static Path folder;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        // Written before the server starts, so the blacklist applies from the first test.
        TestServer.settings(folder, "config.yml", "materials: []", "materials: [BEDROCK]", "nbt-tags: []", "nbt-tags: [otherplugin:marker]");
        host = new TestServer(folder);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * A player who joined and stored the given items, in order, in vault 1 through clicks: two of
     * each, or one of an item that doesn't stack (item validation refuses more).
     */
    private static Player playerWithVault(String name, Material... items) {
        Player player = host.join(name);
        host.command(player, "pv");
        for (int i = 0; i < items.length; i++) {
            Material material = items[i];
            // A sword stacks to one, so the amount is the smaller of 2 and the material's stack
            // size.
            host.run(() -> player.getInventory().setItem(0, new ItemStack(material, Math.min(2, material.getMaxStackSize()))));
            // Picks the stack up from the hotbar onto the cursor, then drops it into vault slot i.
            host.click(player, 81, ClickType.LEFT);
            host.click(player, i, ClickType.LEFT);
        }
        host.run(player::closeInventory);
        return player;
    }

    private static Player opJoins(String name) {
        Player player = host.join(name);
        // Op status lets this player open, list, delete and get info on other players' vaults.
        player.setOp(true);
        return player;
    }

    private static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    @Test
    void subcommandWordsGoToTheirSubcommand() {
        Player player = playerWithVault("Sub", Material.DIAMOND);
        host.command(player, "pv delete 1");
        // Without confirm, delete only prompts, naming the owner.
        assertEquals("Type '/pv delete 1 Sub confirm' to proceed.", host.lastMessage(player));
        // 64 is taken as a search term, not a vault number, so nothing matches.
        host.command(player, "pv search 64");
        assertEquals("No items found matching '64'", host.lastMessage(player));
        host.command(player, "pv search diamond");
        assertEquals("Found 1 item(s)", host.lastMessage(player));
    }

    @Test
    void theDeletePromptDeletesTheOwnVault() {
        Player player = playerWithVault("Deleter", Material.DIAMOND);
        host.command(player, "pv delete 1 Deleter confirm");
        assertEquals("Vault #1 for Deleter has been deleted.", host.lastMessage(player));
        host.command(player, "pv list");
        assertEquals("Deleter has no vaults.", host.lastMessage(player));
    }

    @Test
    void deletingAVaultItsOwnerHasOpenClosesItAndStaysDeleted() {
        Player owner = playerWithVault("Holder", Material.DIAMOND);
        Player admin = opJoins("Remover");
        // Unawaited, the close's save and the delete race, so a few rounds
        for (int round = 0; round < 3; round++) {
            host.command(owner, "pv");
            host.command(admin, "pv delete 1 Holder confirm");
            assertEquals("Vault #1 for Holder has been deleted.", host.lastMessage(admin));
            assertNull(owner.getOpenInventory());
            host.command(admin, "pv list Holder");
            assertEquals("Holder has no vaults.", host.lastMessage(admin));
        }
    }

    @Test
    void commandMistakesGetTheirMessages() {
        Player player = host.join("Clumsy");
        host.command(player, "pv 0");
        // 0 is below the accepted range of 1 to 1000.
        assertEquals("Vault number must be between 1 and 1000!", host.lastMessage(player));
        host.command(player, "pv Nobody 1");
        assertEquals("You don't have permission to access other players' vaults!", host.lastMessage(player));
        host.command(player, "pv delete");
        assertEquals("Usage: /pv delete <vault_number> [player]", host.lastMessage(player));
        host.command(player, "pv search");
        assertEquals("Usage: /pv search <item name>", host.lastMessage(player));
        host.command(player, "pv info");
        assertEquals("You don't have permission to view vault info!", host.lastMessage(player));
        host.command(player, "pv help");
        // With no vault permission, the player has one vault.
        assertEquals("You can access 1 vaults.", host.lastMessage(player));
        // Completion offers the one accessible vault number first, then the subcommand words.
        assertEquals(java.util.List.of("1", "list", "info", "delete", "search", "help"),
                host.server.tabComplete(player, "pv "));
    }

    @Test
    void vaultCountsComeFromPermissions() {
        Player player = host.join("Counted");
        player.setPermission("playervaultz.vaults.3", true);
        // vaults.3 allows vaults 1 to 3, so 4 is refused.
        host.command(player, "pv 4");
        assertEquals("You can only access vaults 1-3!", host.lastMessage(player));
        host.command(player, "pv 3");
        assertTrue(top(player).getHolder() instanceof VaultGUI);
        host.run(player::closeInventory);
    }

    @Test
    void anOpOpensAndListsAnotherPlayersVaults() {
        playerWithVault("Owner", Material.EMERALD);
        Player admin = opJoins("Admin");
        host.command(admin, "pv list Owner");
        assertEquals("Owner's vaults: 1", host.lastMessage(admin));
        host.command(admin, "pv Nobody 1");
        assertEquals("Player 'Nobody' not found!", host.lastMessage(admin));
        host.command(admin, "pv Owner 1");
        // The emerald Owner stored shows in slot 0.
        assertEquals(Material.EMERALD, top(admin).getItem(0).getType());
        host.command(admin, "pv info");
        assertTrue(admin.getMessages().contains("=== PlayerVaultZ Info ==="));
        host.run(admin::closeInventory);
    }

    @Test
    void nextPreviousAndCloseButtonsSwitchVaults() {
        Player player = playerWithVault("Walker", Material.DIAMOND);
        player.setPermission("playervaultz.vaults.2", true);
        host.command(player, "pv");
        // Diamonds taken while vault 2 loads go back to the player's inventory, not also stay in vault 1
        host.run(() -> {
            // Slot 53 is the next button. The click on slot 0 in the same task is handled while
            // vault 2 is still loading.
            player.click(53, ClickType.LEFT);
            player.click(0, ClickType.LEFT);
        });
        assertEquals(2, ((VaultGUI) top(player).getHolder()).getVault().getVaultNumber());
        // Previous (slot 45) returns to vault 1, whose slot 0 is now empty.
        host.click(player, 45, ClickType.LEFT);
        assertNull(top(player).getItem(0));
        // The diamonds sit in the hotbar's first slot and are put back into slot 0 of vault 1.
        host.click(player, 81, ClickType.LEFT);
        host.click(player, 0, ClickType.LEFT);
        // A trip to vault 2 and back shows that the diamonds were kept.
        host.click(player, 53, ClickType.LEFT);
        host.click(player, 45, ClickType.LEFT);
        assertEquals(Material.DIAMOND, top(player).getItem(0).getType());
        // Slot 51 closes the view.
        host.click(player, 51, ClickType.LEFT);
        assertNull(player.getOpenInventory());
    }

    @Test
    void sortButtonSortsAndItsRightClickKeepsUnsavedItems() {
        // Stone lands in slot 0 and the sword in slot 1.
        Player player = playerWithVault("Sorter", Material.STONE, Material.DIAMOND_SWORD);
        host.command(player, "pv");
        host.run(() -> player.getInventory().setItem(0, new ItemStack(Material.APPLE)));
        host.click(player, 81, ClickType.LEFT);
        // The apple goes into slot 10, not yet saved.
        host.click(player, 10, ClickType.LEFT);
        // A right click on the sort button (slot 48) only describes the method, and nothing moves.
        host.click(player, 48, ClickType.RIGHT);
        assertEquals("Groups by material type", host.lastMessage(player));
        assertEquals(Material.APPLE, top(player).getItem(10).getType());
        host.click(player, 48, ClickType.LEFT);
        assertEquals("Vault sorted using: Material Grouped", host.lastMessage(player));
        // Material-grouped sorting puts the sword first.
        assertEquals(Material.DIAMOND_SWORD, top(player).getItem(0).getType());
        host.run(player::closeInventory);
    }

    @Test
    void anvilSearchFindsItemsAndAResultOpensTheOwnersVault() {
        playerWithVault("Hoarder", Material.GOLD_INGOT);
        Player admin = opJoins("Seeker");
        host.command(admin, "pv Hoarder 1");
        // Slot 47 opens the search anvil.
        host.click(admin, 47, ClickType.LEFT);
        AnvilView anvil = assertInstanceOf(AnvilView.class, admin.getOpenInventory());
        host.run(() -> anvil.setRenameText(""));
        // An empty text, taken from the result slot (raw 2), closes the view without searching.
        host.click(admin, 2, ClickType.LEFT);
        assertNull(admin.getOpenInventory());
        host.command(admin, "pv Hoarder 1");
        host.click(admin, 47, ClickType.LEFT);
        host.run(() -> ((AnvilView) admin.getOpenInventory()).setRenameText("gold"));
        host.click(admin, 2, ClickType.LEFT);
        assertTrue(top(admin).getHolder() instanceof SearchResultsGUI);
        assertEquals(Material.GOLD_INGOT, top(admin).getItem(0).getType());

        // A click on an item in the player's own inventory is no result
        host.run(() -> admin.getInventory().setItem(9, new ItemStack(Material.STICK)));
        // Under a 54-slot top, raw slot 54 is player inventory slot 9, where the stick lies.
        host.click(admin, 54, ClickType.LEFT);
        assertTrue(top(admin).getHolder() instanceof SearchResultsGUI);

        // Clicking a result opens the vault it came from, here Hoarder's vault 1.
        host.click(admin, 0, ClickType.LEFT);
        VaultGUI opened = (VaultGUI) top(admin).getHolder();
        assertEquals(host.server.getOfflinePlayer("Hoarder").getUniqueId(), opened.getVault().getOwner());
        assertEquals(Material.GOLD_INGOT, top(admin).getItem(0).getType());
        host.run(admin::closeInventory);
    }

    @Test
    void searchResultsPageAndOfferANewSearchAndAWayBack() {
        Player player = host.join("Collector");
        player.setPermission("playervaultz.vaults.2", true);
        for (int vaultNumber = 1; vaultNumber <= 2; vaultNumber++) {
            // Two vaults of 25 cobblestone stacks each, sized 1 to 25, give 50 matches.
            var vault = host.plugin.getVaultManager().getOrCreateVault(player.getUniqueId(), vaultNumber).join();
            for (int slot = 0; slot < 25; slot++) {
                vault.setItem(1, slot, new ItemStack(Material.COBBLESTONE, slot + 1));
            }
            host.plugin.getVaultManager().saveVault(vault).join();
        }
        host.command(player, "pv 2");
        host.click(player, 47, ClickType.LEFT);
        host.run(() -> ((AnvilView) player.getOpenInventory()).setRenameText("cobble"));
        host.click(player, 2, ClickType.LEFT);
        assertEquals("Search: cobble (50 results)", player.getOpenInventory().getTitle());
        // 45 results fill page 1, so page 2 holds the last five in slots 0 to 4.
        host.click(player, 53, ClickType.LEFT);
        assertEquals(Material.COBBLESTONE, top(player).getItem(4).getType());
        assertNull(top(player).getItem(5));
        // Slot 47 starts a new search from the results screen.
        host.click(player, 47, ClickType.LEFT);
        assertInstanceOf(AnvilView.class, player.getOpenInventory());
        host.run(() -> ((AnvilView) player.getOpenInventory()).setRenameText("cobble"));
        host.click(player, 2, ClickType.LEFT);
        // Slot 51 goes back to the vault the search started from, vault 2.
        host.click(player, 51, ClickType.LEFT);
        assertEquals(2, ((VaultGUI) top(player).getHolder()).getVault().getVaultNumber());
        host.run(player::closeInventory);
    }

    @Test
    void blacklistedItemsAreRefusedFromCursorShiftClickNumberKeyAndDrag() {
        Player player = host.join("Smuggler");
        host.command(player, "pv");
        host.run(() -> player.getInventory().setItem(0, new ItemStack(Material.BEDROCK, 4)));
        host.click(player, 81, ClickType.SHIFT_LEFT);
        assertEquals("This item cannot be stored in vaults!", host.lastMessage(player));
        host.run(() -> player.click(0, ClickType.NUMBER_KEY, 0));
        // Only BEDROCK is blacklisted, so dirt passes.
        assertFalse(host.plugin.getBlacklistManager().isBlacklisted(new ItemStack(Material.DIRT), player));
        host.click(player, 81, ClickType.LEFT);
        host.click(player, 0, ClickType.LEFT);
        host.run(() -> player.drag(1, 2));
        // None of the 45 storage slots received bedrock by any of the four routes.
        for (int slot = 0; slot < 45; slot++) {
            assertNull(top(player).getItem(slot));
        }
        assertEquals(4, player.getItemOnCursor().getAmount());
        host.run(player::closeInventory);
    }

    @Test
    void selectorOpensTheOwnersVaultsWithItsPageCountInTheTitle() {
        playerWithVault("Listed", Material.DIAMOND);
        Player admin = opJoins("Browser");
        host.command(admin, "pv selector Listed");
        assertTrue(admin.getOpenInventory().getTitle().endsWith("(Page 1/6)"), admin.getOpenInventory().getTitle());
        // Slot 26 moves to page 2, and slot 18 moves back.
        host.click(admin, 26, ClickType.LEFT);
        assertTrue(admin.getOpenInventory().getTitle().endsWith("(Page 2/6)"));
        host.click(admin, 18, ClickType.LEFT);
        // A right click on slot 20 changes the sort mode, and a left click on 21 changes the
        // display mode.
        host.click(admin, 20, ClickType.RIGHT);
        assertEquals("Sort mode changed to: Number (Descending)", host.lastMessage(admin));
        host.click(admin, 21, ClickType.LEFT);
        assertEquals("Display mode changed to: Items Count", host.lastMessage(admin));
        // Five more right clicks step the sort mode on before the left click on 23, after which
        // that slot shows a gray dye.
        host.click(admin, 20, ClickType.RIGHT);
        host.click(admin, 20, ClickType.RIGHT);
        host.click(admin, 20, ClickType.RIGHT);
        host.click(admin, 20, ClickType.RIGHT);
        host.click(admin, 20, ClickType.RIGHT);
        host.click(admin, 23, ClickType.LEFT);
        assertEquals(Material.GRAY_DYE, top(admin).getItem(23).getType());
        // Clicking vault 1's entry opens it, showing the stored diamond.
        host.click(admin, 0, ClickType.LEFT);
        assertEquals(Material.DIAMOND, top(admin).getItem(0).getType());
        host.run(admin::closeInventory);
    }

    @Test
    void unlimitedVaultsNodeListsTheConfiguredMaximum() {
        Player player = host.join("Unlimited");
        // The unlimited node gives the same six pages as a player holding one vault.
        player.setPermission("playervaultz.unlimited.vaults", true);
        host.command(player, "pv selector");
        assertTrue(player.getOpenInventory().getTitle().endsWith("(Page 1/6)"), player.getOpenInventory().getTitle());
        host.run(player::closeInventory);
    }

    @Test
    void quickPickMovesAnItemOutOfTheVault() {
        Player player = playerWithVault("Picker", Material.DIAMOND);
        host.command(player, "pv selector");
        // Slot 24 toggles quick pick.
        host.click(player, 24, ClickType.LEFT);
        assertEquals("Quick pick mode: ON", host.lastMessage(player));
        // With quick pick on, shift-left on vault 1's entry opens the item picker instead of the
        // vault.
        host.click(player, 0, ClickType.SHIFT_LEFT);
        assertTrue(top(player).getHolder() instanceof ItemPickerGUI);
        // Picking slot 0 moves both diamonds to the player's first inventory slot.
        host.click(player, 0, ClickType.LEFT);
        assertEquals(new ItemStack(Material.DIAMOND, 2), player.getInventory().getItem(0));
        // Slot 49 returns to the selector.
        host.click(player, 49, ClickType.LEFT);
        assertTrue(top(player).getHolder() instanceof VaultSelectorGUI);
        // Reopening vault 1 shows its slot 0 now empty.
        host.click(player, 0, ClickType.LEFT);
        assertNull(top(player).getItem(0));
        host.run(player::closeInventory);
    }

    @Test
    void iconSelectorSetsAndResetsAVaultIcon() {
        playerWithVault("Decorator", Material.DIAMOND);
        Player player = host.server.getPlayerExact("Decorator");
        host.command(player, "pv selector");
        // A right click on a vault's entry opens the icon selector for that vault.
        host.click(player, 0, ClickType.RIGHT);
        assertTrue(top(player).getHolder() instanceof IconSelectorGUI);
        // Slot 46 switches to the Valuables category.
        host.click(player, 46, ClickType.LEFT);
        assertTrue(player.getOpenInventory().getTitle().contains("(Valuables)"));
        // Its second entry, slot 1, becomes vault 1's icon, an emerald, and the view returns to
        // the selector.
        host.click(player, 1, ClickType.LEFT);
        assertTrue(top(player).getHolder() instanceof VaultSelectorGUI);
        assertEquals(Material.EMERALD, top(player).getItem(0).getType());
        host.click(player, 0, ClickType.RIGHT);
        // Slot 49 and then slot 53 lead to a view whose first icon is a repeater.
        host.click(player, 49, ClickType.LEFT);
        host.click(player, 53, ClickType.LEFT);
        assertEquals(Material.REPEATER, top(player).getItem(0).getType());
        // Slot 52 returns to the selector.
        host.click(player, 52, ClickType.LEFT);
        assertTrue(top(player).getHolder() instanceof VaultSelectorGUI);
        host.click(player, 0, ClickType.RIGHT);
        // Slot 50 resets the icon back to a chest.
        host.click(player, 50, ClickType.LEFT);
        assertEquals(Material.CHEST, top(player).getItem(0).getType());
        host.run(player::closeInventory);
    }
}
