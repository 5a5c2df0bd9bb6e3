/*
 * Tests the security manager with a security.yml edited before startup: two vault opens a minute
 * with no burst, custom items refused, the STRICT level, and security on or off. Some tests act
 * through commands and clicks on the running server. Others call checkItemDeposit and
 * checkItemWithdrawal directly with a Vault built in memory. Violations and audit entries are
 * written by their own thread, so checks on them poll through eventually, re-running the admin
 * command on each try.
 */
package com.bellerix.playervaultz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.security.VaultSecurityManager;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security manager's checks and /pvadmin security, on a security.yml with two vault opens a
 * minute, custom items disallowed and the STRICT level unless a test says otherwise.
 */
class SecurityTest {

    @TempDir
    Path folder;

    private TestServer start(String enabled) throws Exception {
        // The arguments come in from-and-to pairs. The file is edited before the server is
        // created, so these values are in place when it starts.
        TestServer.settings(folder, "security.yml", "vault-opens-per-minute: 20", "vault-opens-per-minute: 2",
                "burst-tolerance: 5", "burst-tolerance: 0", "level: BALANCED", "level: STRICT",
                "security:\n  enabled: true", "security:\n  enabled: " + enabled,
                "allow-custom-items: true", "allow-custom-items: false");
        return new TestServer(folder);
    }

    /** The audit log is written by its own thread: waits up to two seconds for the condition. */
    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        // 40 tries of 50 ms make the two seconds. The condition is checked once more afterwards so
        // that a timeout fails through assertTrue.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void openAndClose(TestServer host, Player player) {
        host.command(player, "pv");
        host.run(player::closeInventory);
    }

    @Test
    void openingTooFastIsRefusedLoggedAndResetByTheAdmin() throws Exception {
        try (TestServer host = start("true")) {
            Player player = host.join("Hasty");
            openAndClose(host, player);
            openAndClose(host, player);
            // The third open within the minute goes over the limit of two and is refused.
            host.command(player, "pv");
            assertEquals("Security: Too many vault accesses. Please wait before trying again.", host.lastMessage(player));

            List<String> said = host.server.getConsoleSender().getMessages();
            // The command runs inside the condition so that each poll prints a fresh violation
            // list.
            eventually(() -> {
                host.console("pvadmin security violations recent");
                return said.stream().anyMatch(m -> m.endsWith("Hasty - RATE_LIMIT_EXCEEDED: Vault access rate limit exceeded"));
            });
            host.console("pvadmin security audit Hasty 5");
            // The audit header sits three lines from the end, and the last line is an OPEN entry
            // for vault 1 with the player's UUID.
            assertEquals("=== Recent Audit Log for Hasty ===", said.get(said.size() - 3));
            assertTrue(said.get(said.size() - 1).endsWith("Hasty - OPEN: vault #1 of " + player.getUniqueId()));

            // Reset clears Hasty's rate count, so the next open succeeds.
            host.console("pvadmin security reset Hasty");
            host.command(player, "pv");
            assertEquals("Vault opened successfully", host.lastMessage(player));
        }
    }

    @Test
    void statsShowTheStateAndLevelOfSecurityYml() throws Exception {
        // With security disabled, three opens in a row pass even though the file still allows two
        // a minute.
        try (TestServer host = start("false")) {
            host.console("pvadmin security stats");
            List<String> said = host.server.getConsoleSender().getMessages();
            assertTrue(said.contains("  Status: DISABLED"), said.toString());
            assertTrue(said.contains("  Level: STRICT"));
            Player player = host.join("Free");
            openAndClose(host, player);
            openAndClose(host, player);
            openAndClose(host, player);
            assertEquals("Vault opened successfully", host.lastMessage(player));
        }
    }

    @Test
    void levelIsKeptPerPlayerAndMistakesGetTheirMessages() throws Exception {
        try (TestServer host = start("true")) {
            Player player = host.join("Watched");
            List<String> said = host.server.getConsoleSender().getMessages();
            // The level word is upper-cased before it is matched: maximum sets MAXIMUM, and lax is
            // reported as LAX.
            host.console("pvadmin security level Watched maximum");
            assertEquals(VaultSecurityManager.SecurityLevel.MAXIMUM,
                    host.plugin.getSecurityManager().getPlayerSecurityLevel(player.getUniqueId()));
            host.console("pvadmin security level Watched lax");
            // The error is second to last, since one more line follows it.
            assertEquals("Invalid security level: LAX", said.get(said.size() - 2));
            host.console("pvadmin security reset Nobody");
            assertEquals("Player not found: Nobody", said.get(said.size() - 1));
            host.console("pvadmin security audit Watched many");
            assertEquals("Invalid number of lines: many", said.get(said.size() - 1));
        }
    }

    @Test
    void itemValidatorRulesDecideDeposits() throws Exception {
        try (TestServer host = start("true")) {
            Player player = host.join("Depositor");
            VaultSecurityManager security = host.plugin.getSecurityManager();
            Vault vault = new Vault(player.getUniqueId(), 1);

            assertEquals("Illegal item: Banned material: BEDROCK",
                    security.checkItemDeposit(player, new ItemStack(Material.BEDROCK), vault).getReason());
            // 65 is one over a diamond's stack size of 64.
            assertFalse(security.checkItemDeposit(player, new ItemStack(Material.DIAMOND, 65), vault).isAllowed());

            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
            // Sharpness 5 passes the enchantment rules.
            assertTrue(security.checkItemDeposit(player, sword, vault).isAllowed());
            // Adding an enchantment again replaces its level, so the sword now has Sharpness 11.
            sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 11);
            assertTrue(security.checkItemDeposit(player, sword, vault).getReason().contains("Enchantment level too high"));
            // Sharpness goes back to 5, so the remaining fault is Sharpness together with Smite.
            sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
            sword.addUnsafeEnchantment(Enchantment.SMITE, 5);
            assertTrue(security.checkItemDeposit(player, sword, vault).getReason().contains("Conflicting enchantments"));

            ItemStack helmet = new ItemStack(Material.DIAMOND_HELMET);
            // A helmet cannot take Sharpness.
            helmet.addUnsafeEnchantment(Enchantment.SHARPNESS, 1);
            assertTrue(security.checkItemDeposit(player, helmet, vault).getReason().contains("Invalid enchantment for item"));

            ItemStack named = new ItemStack(Material.STONE);
            ItemMeta meta = named.getItemMeta();
            meta.setDisplayName("Copper Stone");
            named.setItemMeta(meta);
            // "Copper Stone", which contains a lowercase "op", passes.
            assertTrue(security.checkItemDeposit(player, named, vault).isAllowed());
            // With a colour code and "OP", the same item is refused, and the reason quotes the
            // name with its code.
            meta.setDisplayName("\u00a7cOP Stone");
            named.setItemMeta(meta);
            assertEquals("Illegal item: Suspicious display name: \u00a7cOP Stone",
                    security.checkItemDeposit(player, named, vault).getReason());
        }
    }

    @Test
    void vaultScreenDepositsAreValidatedAndAuditedByClickShiftClickAndDrag() throws Exception {
        try (TestServer host = start("true")) {
            Player player = host.join("Mover");
            host.command(player, "pv");
            // Four bedrock go into hotbar slot 0 while the vault is open.
            host.run(() -> player.getInventory().setItem(0, new ItemStack(Material.BEDROCK, 4)));
            host.click(player, 81, ClickType.SHIFT_LEFT);
            assertEquals("Illegal item: Banned material: BEDROCK", host.lastMessage(player));
            // Number key 0 on vault slot 0 tries to swap the hotbar item into the vault.
            // Player.click is called directly because host.click takes no key button.
            host.run(() -> player.click(0, ClickType.NUMBER_KEY, 0));
            host.click(player, 81, ClickType.LEFT);
            host.click(player, 0, ClickType.LEFT);
            host.run(() -> player.drag(1, 2));
            // Shift-click, number key, cursor placement and drag are each refused with one
            // message, and all four bedrock stay on the cursor.
            assertEquals(4, player.getMessages().stream().filter(m -> m.startsWith("Illegal item")).count());
            assertEquals(4, player.getItemOnCursor().getAmount());

            host.run(() -> player.setItemOnCursor(new ItemStack(Material.DIAMOND)));
            // The diamond is allowed, so vault slot 0 receives it.
            host.click(player, 0, ClickType.LEFT);
            assertEquals(new ItemStack(Material.DIAMOND), player.getOpenInventory().getTopInventory().getItem(0));
            List<String> said = host.server.getConsoleSender().getMessages();
            host.console("pvadmin security stats");
            // The four refused deposits plus the allowed diamond make five validations.
            assertTrue(said.contains("  Total Validations: 5"), said.toString());
            eventually(() -> {
                host.console("pvadmin security violations recent");
                return said.stream().anyMatch(m -> m.contains("Mover - ILLEGAL_ITEM"));
            });
            host.run(player::closeInventory);
        }
    }

    @Test
    void rateLimitsArePerPlayerAndCoverItemOperations() throws Exception {
        try (TestServer host = start("true")) {
            Player first = host.join("First");
            Player second = host.join("Second");
            // First uses up both opens of the minute. Second has a separate count, so its open
            // still passes.
            openAndClose(host, first);
            openAndClose(host, first);
            openAndClose(host, second);
            assertEquals("Vault opened successfully", host.lastMessage(second));

            VaultSecurityManager security = host.plugin.getSecurityManager();
            Vault vault = new Vault(first.getUniqueId(), 1);
            ItemStack stone = new ItemStack(Material.STONE);
            // A hundred withdrawals by one player all pass.
            for (int i = 0; i < 100; i++) {
                assertTrue(security.checkItemWithdrawal(first, stone, vault).isAllowed());
            }
            // The next operation, a deposit, is refused, so deposits and withdrawals share one
            // count.
            assertEquals("Too many item operations. Please slow down.",
                    security.checkItemDeposit(first, stone, vault).getReason());
            // The other player's count is untouched.
            assertTrue(security.checkItemDeposit(second, stone, vault).isAllowed());
        }
    }
}
