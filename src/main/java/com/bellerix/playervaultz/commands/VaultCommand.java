/*
 * Routes the player vault command: onCommand sorts its arguments into a vault number, a player
 * name plus vault number, or a subcommand word, and checks permissions through PermissionManager
 * before passing work to VaultManager or StorageManager. Those managers answer with futures, and
 * the replies built from their results are scheduled back onto the server's main thread through
 * Bukkit's scheduler. The search subcommand loads the sender's vault 1 and scans every page for
 * stacks whose material or display name contains the term. Tab completion offers vault numbers,
 * some subcommand words and online player names, depending on the sender's permissions.
 * getPlayerUUID turns a typed name or UUID string into a UUID for every path that targets another
 * player.
 */
package com.bellerix.playervaultz.commands;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.storage.StorageManager;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.ui.selector.VaultSelectorGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles player vault commands with proper permission checking and vault management.
 * Integrates with PermissionManager for access control and VaultManager for vault operations.
 */
public class VaultCommand implements CommandExecutor, TabCompleter {

    /**
     * Upper bound enforced by openVault before any permission check, so 0 or 1001 gets the range
     * message even from a player with wide permissions.
     */
    private static final int MAX_VAULT_NUMBER = 1000;
    // The words handleSubcommand takes
    private static final Set<String> SUBCOMMANDS = Set.of("selector", "select", "menu", "gui", "list", "info",
            "delete", "debugitem", "search", "help");

    private final VaultManager vaultManager;
    private final PermissionManager permissionManager;
    /**
     * Used only by the list subcommand, which reads the target's vault numbers directly from
     * storage rather than through VaultManager.
     */
    private final StorageManager storageManager;
    private final Logger logger;

    public VaultCommand(VaultManager vaultManager, PermissionManager permissionManager,
                        StorageManager storageManager, Logger logger) {
        this.vaultManager = vaultManager;
        this.permissionManager = permissionManager;
        this.storageManager = storageManager;
        this.logger = logger;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text; problems are
     * reported to the sender as colored messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can use vault commands
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players!").color(NamedTextColor.RED));
            sender.sendMessage(Component.text("For admin commands, use: /pvadmin").color(NamedTextColor.YELLOW));
            return true;
        }

        // Check base permission
        if (!permissionManager.canAccessVault(player, 1)) {
            player.sendMessage(Component.text("You don't have permission to use vaults!").color(NamedTextColor.RED));
            return true;
        }

        if (args.length == 0) {
            // Open player's vault #1 by default
            openVault(player, player.getUniqueId(), 1);
            return true;
        }

        // A single argument is a vault number when it parses, so "/pv 3" opens the sender's vault
        // 3 and "/pv -2" reaches openVault and fails its range check; any other word, such as
        // "list", becomes a subcommand with no arguments.
        if (args.length == 1) {
            // Try to parse as vault number first
            try {
                int vaultNumber = Integer.parseInt(args[0]);
                openVault(player, player.getUniqueId(), vaultNumber);
                return true;
            } catch (NumberFormatException e) {
                // Not a number, treat as subcommand
                return handleSubcommand(player, args[0], new String[0]);
            }
        }

        // Unless the first argument is a subcommand's word, a second argument that parses as an
        // integer makes the first a player name, so "/pv Steve 4" opens Steve's vault 4 while
        // "/pv delete 4" deletes vault 4.
        if (args.length == 2 && !SUBCOMMANDS.contains(args[0].toLowerCase())) {
            // Check if first arg is a player name and second is a vault number
            try {
                // For "/pv Steve abc" the parse fails and "Steve" is handled as a subcommand,
                // which ends in the unknown-subcommand message and help.
                int vaultNumber = Integer.parseInt(args[1]);
                openOtherPlayerVault(player, args[0], vaultNumber);
                return true;
            } catch (NumberFormatException e) {
                // Second arg is not a number, treat as subcommand with args
                return handleSubcommand(player, args[0], new String[]{args[1]});
            }
        }

        // Multiple arguments – handle as subcommand with all remaining args
        if (args.length >= 2) {
            // Reached with three or more arguments, or with two when the first is a subcommand
            // word; everything after the first word is passed on, so "/pv delete 4 Steve confirm"
            // hands ["4", "Steve", "confirm"] to the delete handler.
            String[] subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, args.length - 1);
            return handleSubcommand(player, args[0], subArgs);
        }

        showHelp(player);
        return true;
    }

    /**
     * Opens a vault for a player with proper permission checking.
     */
    private void openVault(Player player, UUID owner, int vaultNumber) {
        // Validate vault number range
        if (vaultNumber < 1 || vaultNumber > MAX_VAULT_NUMBER) {
            // The order is range, then other-owner permission, then the numbered-vault permission,
            // so each refusal names the first rule broken.
            player.sendMessage(Component.text("Vault number must be between 1 and " + MAX_VAULT_NUMBER + "!")
                    .color(NamedTextColor.RED));
            return;
        }

        // Check if opening another player's vault
        if (!owner.equals(player.getUniqueId()) && !permissionManager.canAccessOtherVaults(player)) {
            // Skipped when the owner is the sender; when the call comes from openOtherPlayerVault
            // this repeats the check already made there.
            player.sendMessage(Component.text("You don't have permission to access other players' vaults!")
                    .color(NamedTextColor.RED));
            return;
        }

        // Check vault-specific permission
        if (!permissionManager.canAccessVault(player, vaultNumber)) {
            // The numbered check is made against the viewer's own limit even when the owner is
            // someone else, so opening another player's vault 40 needs the viewer's own access to
            // vault 40; with a limit of 5 the message reads "You can only access vaults 1-5!".
            int maxVaults = permissionManager.getMaxVaults(player);
            player.sendMessage(Component.text("You can only access vaults 1-" + maxVaults + "!")
                    .color(NamedTextColor.RED));
            return;
        }

        // Open the vault through VaultManager
        vaultManager.openVault(player, owner, vaultNumber).thenAccept(result -> {
            // Switch to main thread for player messaging
            Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                // The callback runs on whichever thread completes the future, so the reply is
                // moved to the main thread with runTask before touching the player.
                if (result.isSuccess()) {
                    player.sendMessage(Component.text(result.getMessage()).color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text(result.getMessage()).color(NamedTextColor.RED));
                }
            });
        }).exceptionally(throwable -> {
            // Handle exceptions
            logger.log(Level.SEVERE, "Vault opening failed with exception", throwable);

            // Switch to main thread for player messaging
            Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                // exceptionally receives failures from VaultManager.openVault and from the
                // thenAccept callback above; the cause is logged in full and only its message is
                // shown to the player.
                player.sendMessage(Component.text("Vault opening failed: " + throwable.getMessage())
                        .color(NamedTextColor.RED));
            });
            // Returning null completes the derived stage normally, so the failure is not
            // propagated further.
            return null;
        });
    }

    /**
     * Opens another player's vault.
     */
    private void openOtherPlayerVault(Player viewer, String targetName, int vaultNumber) {
        // Checked before the name lookup, so a player without the permission gets this message
        // even for a name that does not exist.
        if (!permissionManager.canAccessOtherVaults(viewer)) {
            viewer.sendMessage(Component.text("You don't have permission to access other players' vaults!")
                    .color(NamedTextColor.RED));
            return;
        }

        UUID targetUUID = getPlayerUUID(targetName);
        if (targetUUID == null) {
            viewer.sendMessage(Component.text("Player '" + targetName + "' not found!")
                    .color(NamedTextColor.RED));
            return;
        }

        // If the name resolves to the viewer's own UUID, openVault treats it as an own vault and
        // skips the other-owner check.
        openVault(viewer, targetUUID, vaultNumber);
    }

    /**
     * Handles subcommands with proper argument validation.
     */
    private boolean handleSubcommand(Player player, String subcommand, String[] args) {
        // Lowercasing lets "LIST" and "List" match; the arguments passed in are those after the
        // subcommand word.
        switch (subcommand.toLowerCase()) {
            // Four aliases all open the same selector.
            case "selector", "select", "menu", "gui" -> {
                return handleSelectorCommand(player, args);
            }
            case "list" -> {
                return handleListCommand(player, args);
            }
            case "info" -> {
                return handleInfoCommand(player, args);
            }
            case "delete" -> {
                return handleDeleteCommand(player, args);
            }
            case "debugitem" -> {
                // Debug output now lives under /pvadmin debugitem
                player.sendMessage(Component.text("Debug commands have been moved to /pvadmin debugitem")
                        .color(NamedTextColor.YELLOW));
                return true;
            }
            case "search" -> {
                return handleSearchCommand(player, args);
            }
            case "help" -> {
                showHelp(player);
                return true;
            }
            // An unknown word gets both the error and the full help text.
            default -> {
                player.sendMessage(Component.text("Unknown subcommand: " + subcommand)
                        .color(NamedTextColor.RED));
                showHelp(player);
                return true;
            }
        }
    }

    /**
     * Handles the selector subcommand.
     */
    private boolean handleSelectorCommand(Player player, String[] args) {
        // A name argument is ignored without the other-vaults permission, so "/pv selector Steve"
        // then opens the sender's own selector.
        UUID targetUUID = player.getUniqueId(); // Default to own vaults

        if (args.length > 0 && permissionManager.canAccessOtherVaults(player)) {
            // Allow viewing other players' vaults if they have permission
            targetUUID = getPlayerUUID(args[0]);
            if (targetUUID == null) {
                player.sendMessage(Component.text("Player '" + args[0] + "' not found!").color(NamedTextColor.RED));
                return true;
            }
        }

        // Open the vault selector GUI
        PlayerVaultZ plugin = (PlayerVaultZ) vaultManager.getPlugin();
        // The GUI is built for the resolved target and opened for the sender.
        new VaultSelectorGUI(plugin, player, targetUUID).open();
        return true;
    }

    /**
     * Handles the list subcommand.
     */
    private boolean handleListCommand(Player player, String[] args) {
        UUID targetUUID = player.getUniqueId();
        String targetName = player.getName();

        // As with the selector, a name is only honored with the other-vaults permission; otherwise
        // the sender's own vaults are listed.
        if (args.length > 0 && permissionManager.canAccessOtherVaults(player)) {
            targetUUID = getPlayerUUID(args[0]);
            if (targetUUID == null) {
                player.sendMessage(Component.text("Player '" + args[0] + "' not found!")
                        .color(NamedTextColor.RED));
                return true;
            }
            // The displayed name is the text as typed, not a name looked up from the resolved
            // UUID.
            targetName = args[0];
        }

        // Get vault numbers for the target player
        final String finalTargetName = targetName; // Create effectively final variable
        // Storage returns the target's vault numbers; a result of 1, 3 and 7 is shown as "Steve's
        // vaults: 1, 3, 7".
        storageManager.getPlayerVaults(targetUUID).thenAccept(vaults -> {
            Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                if (vaults.isEmpty()) {
                    player.sendMessage(Component.text(finalTargetName + " has no vaults.")
                            .color(NamedTextColor.YELLOW));
                } else {
                    String vaultList = vaults.stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(", "));
                    player.sendMessage(Component.text(finalTargetName + "'s vaults: " + vaultList)
                            .color(NamedTextColor.GREEN));
                }
            });
        }).exceptionally(throwable -> {
            // A storage failure is only logged; the sender gets no message for it.
            logger.log(Level.WARNING, "Failed to list the vaults of " + finalTargetName, throwable);
            return null;
        });

        return true;
    }

    /**
     * Handles the info subcommand.
     */
    private boolean handleInfoCommand(Player player, String[] args) {
        // Info needs its own permission, independent of vault access.
        if (!permissionManager.canViewInfo(player)) {
            player.sendMessage(Component.text("You don't have permission to view vault info!")
                    .color(NamedTextColor.RED));
            return true;
        }

        // Stats are read synchronously, so the reply goes out immediately rather than through the
        // scheduler.
        VaultManager.VaultManagerStats stats = vaultManager.getStats();

        player.sendMessage(Component.text("=== PlayerVaultZ Info ===").color(NamedTextColor.AQUA));
        player.sendMessage(Component.text("Active Sessions: " + stats.activeSessions()).color(NamedTextColor.WHITE));
        player.sendMessage(Component.text("Active GUIs: " + stats.activeGUIs()).color(NamedTextColor.WHITE));
        // Cache use is shown as a fraction, for example "12/100".
        player.sendMessage(Component.text("Cached Vaults: " + stats.cachedVaults() + "/" + stats.maxCachedVaults()).color(NamedTextColor.WHITE));

        // Show permission summary
        String permSummary = permissionManager.getPermissionSummary(player);
        player.sendMessage(Component.text(permSummary).color(NamedTextColor.GRAY));

        return true;
    }

    /**
     * Handles the delete subcommand.
     */
    private boolean handleDeleteCommand(Player player, String[] args) {
        // Arguments are the vault number, then an optional player name or "confirm", then an
        // optional "confirm".
        if (args.length < 1) {
            player.sendMessage(Component.text("Usage: /pv delete <vault_number> [player]")
                    .color(NamedTextColor.RED));
            return true;
        }

        try {
            // A non-numeric first argument jumps to the catch below and reports the text as an
            // invalid vault number.
            int vaultNumber = Integer.parseInt(args[0]);
            UUID targetUUID = player.getUniqueId();
            String targetName = player.getName();

            // Check if deleting another player's vault ("confirm" or the player's own name as second
            // argument means the own vault)
            if (args.length > 1 && !"confirm".equalsIgnoreCase(args[1]) && !args[1].equalsIgnoreCase(player.getName())) {
                // Reached only when the second argument is neither "confirm" nor the sender's own
                // name; the delete-others permission is checked before the name is looked up.
                if (!permissionManager.canDeleteOtherVaults(player)) {
                    player.sendMessage(Component.text("You don't have permission to delete other players' vaults!")
                            .color(NamedTextColor.RED));
                    return true;
                }
                targetUUID = getPlayerUUID(args[1]);
                if (targetUUID == null) {
                    player.sendMessage(Component.text("Player '" + args[1] + "' not found!")
                            .color(NamedTextColor.RED));
                    return true;
                }
                // Echoes the typed name, which is reused in the confirmation prompt and success
                // message.
                targetName = args[1];
            } else {
                // Own-vault deletion, including "/pv delete 4" and "/pv delete 4 confirm", needs
                // only the own-delete permission.
                if (!permissionManager.canDeleteOwnVaults(player)) {
                    player.sendMessage(Component.text("You don't have permission to delete vaults!")
                            .color(NamedTextColor.RED));
                    return true;
                }
            }

            // Confirm deletion
            player.sendMessage(Component.text("Are you sure you want to delete vault #" + vaultNumber + " for " + targetName + "?")
                    .color(NamedTextColor.YELLOW));
            // The prompt is sent every time, even when the command already carries "confirm", in
            // which case the deletion follows immediately.
            player.sendMessage(Component.text("Type '/pv delete " + vaultNumber + " " + targetName + " confirm' to proceed.")
                    .color(NamedTextColor.YELLOW));

            // Delete only when the command carries "confirm"
            if (args.length > 2 && "confirm".equalsIgnoreCase(args[2]) ||
                    (args.length > 1 && "confirm".equalsIgnoreCase(args[1]) && targetUUID.equals(player.getUniqueId()))) {

                // Create final variable for lambda
                final String finalTargetName = targetName;

                // Deletion runs in two cases: "confirm" as the third argument with any target, as
                // in "/pv delete 4 Steve confirm", or "confirm" as the second argument when the
                // target is the sender, as in "/pv delete 4 confirm"; since && binds tighter than
                // ||, the condition reads as these two alternatives.
                vaultManager.deleteVault(player, targetUUID, vaultNumber).thenAccept(result -> {
                    Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                        if (result.isSuccess()) {
                            player.sendMessage(Component.text("Vault #" + vaultNumber + " for " + finalTargetName + " has been deleted.")
                                    .color(NamedTextColor.GREEN));
                        } else {
                            player.sendMessage(Component.text(result.getMessage()).color(NamedTextColor.RED));
                        }
                    });
                });
            }

        } catch (NumberFormatException e) {
            // Only the vault number parse can fail here, so args[0] is always the offending text.
            player.sendMessage(Component.text("Invalid vault number: " + args[0]).color(NamedTextColor.RED));
        }

        return true;
    }

    /**
     * Handles the search command - allows players to search for items in their vaults by name.
     */
    private boolean handleSearchCommand(Player player, String[] args) {
        // With no words after "search", the dispatcher passes an empty array and the usage line is
        // shown.
        if (args.length < 1) {
            player.sendMessage(Component.text("Usage: /pv search <item name>")
                    .color(NamedTextColor.RED));
            return true;
        }

        // Get the search term (could be multiple words)
        String searchTerm = String.join(" ", args).toLowerCase().trim();
        // Words are joined with spaces, lowercased and trimmed, so ["Diamond", "Sword"] becomes
        // "diamond sword"; arguments that are empty or only spaces leave an empty term and are
        // refused here.
        if (searchTerm.isEmpty()) {
            player.sendMessage(Component.text("Please provide a search term!")
                    .color(NamedTextColor.RED));
            return true;
        }

        // Search the player's vault #1
        UUID targetUUID = player.getUniqueId();
        // Only vault 1 of the sender is searched, whatever other vaults exist; getOrCreateVault
        // may create it if absent.
        int vaultNumber = 1;

        // Get or create the vault
        vaultManager.getOrCreateVault(targetUUID, vaultNumber).thenAccept(vault -> {
            // A null vault gets a main-thread error message and no search.
            if (vault == null) {
                Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                    player.sendMessage(Component.text("Could not access your vault!")
                            .color(NamedTextColor.RED));
                });
                return;
            }

            // Search through all pages and items for matching names
            Bukkit.getScheduler().runTask(vaultManager.getPlugin(), () -> {
                // The scan runs on the main thread, so page contents are read there rather than on
                // the thread that completed the future.
                performVaultSearch(player, vault, searchTerm);
            });
        });

        return true;
    }

    /**
     * Performs the actual search through vault contents.
     */
    private void performVaultSearch(Player player, Vault vault, String searchTerm) {
        // Pages run from 1 to getMaxPageNumber with missing pages skipped; slots are 0-based here
        // and shown 1-based in the results.
        List<SearchResult> results = new ArrayList<>();

        // Search through all pages in the vault
        for (int pageNum = 1; pageNum <= vault.getMaxPageNumber(); pageNum++) {
            VaultPage page = vault.getPage(pageNum);
            if (page == null) continue;

            ItemStack[] items = page.getItems();
            for (int slot = 0; slot < items.length; slot++) {
                ItemStack item = items[slot];
                if (item == null || item.getType() == Material.AIR) continue;

                // Check if this item matches the search term
                if (itemMatches(item, searchTerm)) {
                    // The result keeps a clone of the stack, not the vault's own ItemStack object.
                    results.add(new SearchResult(item.clone(), pageNum, slot));
                }
            }
        }

        // Display results
        showSearchResults(player, results, searchTerm);
    }

    /**
     * Record to store search result information.
     */
    private record SearchResult(ItemStack item, int pageNumber, int slotNumber) {}

    /**
     * Checks if an item matches the search term by name.
     */
    private boolean itemMatches(ItemStack item, String searchTerm) {
        // Check material name
        String materialName = item.getType().name().toLowerCase().replace('_', ' ');
        // Material names are lowercased with underscores turned into spaces, so GOLDEN_APPLE
        // becomes "golden apple" and matches "apple" or "golden app".
        if (materialName.contains(searchTerm)) {
            return true;
        }

        // Check custom display name
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            // The display name is lowercased before the substring test, so matching ignores case
            // in both checks.
            String displayName = item.getItemMeta().getDisplayName().toLowerCase();
            if (displayName.contains(searchTerm)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows search results to the player.
     */
    private void showSearchResults(Player player, List<SearchResult> results, String searchTerm) {
        // An empty result list gets a single yellow line and no header or count.
        if (results.isEmpty()) {
            player.sendMessage(Component.text("No items found matching '" + searchTerm + "'")
                    .color(NamedTextColor.YELLOW));
            return;
        }

        player.sendMessage(Component.text("=== Search Results for '" + searchTerm + "' ===")
                .color(NamedTextColor.AQUA));

        for (SearchResult result : results) {
            // The label prefers the display name, kept in its original case, over the spaced
            // material name.
            String itemName = result.item().getType().name().toLowerCase().replace('_', ' ');
            if (result.item().hasItemMeta() && result.item().getItemMeta().hasDisplayName()) {
                itemName = result.item().getItemMeta().getDisplayName();
            }

            int amount = result.item().getAmount();
            // Slot 4 on page 2 holding three golden apples prints "• 3x golden apple (Page 2, Slot
            // 5)".
            player.sendMessage(Component.text("• " + amount + "x " + itemName +
                            " (Page " + result.pageNumber() + ", Slot " + (result.slotNumber() + 1) + ")")
                    .color(NamedTextColor.WHITE));
        }

        // The count is of matching stacks, not items, so two full stacks of the same item give
        // "Found 2 item(s)".
        player.sendMessage(Component.text("Found " + results.size() + " item(s)")
                .color(NamedTextColor.GREEN));
    }

    /**
     * Shows help information based on player permissions.
     */
    private void showHelp(Player player) {
        // These lines are shown to every sender; the lines below depend on permissions.
        player.sendMessage(Component.text("=== PlayerVaultZ Commands ===").color(NamedTextColor.AQUA));
        player.sendMessage(Component.text("/pv [number] - Open your vault").color(NamedTextColor.WHITE));
        player.sendMessage(Component.text("/pv selector - Open vault selector GUI").color(NamedTextColor.GREEN));
        player.sendMessage(Component.text("/pv list - List your vaults").color(NamedTextColor.WHITE));
        player.sendMessage(Component.text("/pv search <item> - Search for items in your vault").color(NamedTextColor.WHITE));

        // Other-player forms appear only for senders who can open other players' vaults.
        if (permissionManager.canAccessOtherVaults(player)) {
            player.sendMessage(Component.text("/pv <player> <vault> - Open another player's vault").color(NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/pv list <player> - List another player's vaults").color(NamedTextColor.YELLOW));
        }

        if (permissionManager.canDeleteOwnVaults(player)) {
            player.sendMessage(Component.text("/pv delete <vault> - Delete your vault").color(NamedTextColor.RED));
        }

        if (permissionManager.canViewInfo(player)) {
            player.sendMessage(Component.text("/pv info - Show vault system info").color(NamedTextColor.GRAY));
        }

        // Show vault limit info
        int maxVaults = permissionManager.getMaxVaults(player);
        // When hasUnlimitedPages is true the limit is shown as "unlimited" instead of the number
        // from getMaxVaults.
        String vaultAccess = permissionManager.hasUnlimitedPages(player) ? "unlimited" : String.valueOf(maxVaults);
        player.sendMessage(Component.text("You can access " + vaultAccess + " vaults.").color(NamedTextColor.GRAY));
    }

    /**
     * Safely get a player's UUID from their name or UUID string.
     * This works for both online and offline players.
     */
    private UUID getPlayerUUID(String playerNameOrUUID) {
        // First, try to parse as UUID
        try {
            // A string that parses as a UUID is never looked up as a name; it is accepted only if
            // that player has joined before, otherwise the attempt is logged and null returned.
            UUID uuid = UUID.fromString(playerNameOrUUID);
            // Verify the UUID represents a valid player
            @SuppressWarnings("deprecation")
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            if (player != null && player.hasPlayedBefore()) {
                return uuid;
            }
            logger.warning("Attempted access with invalid UUID: " + playerNameOrUUID);
            return null;
        } catch (IllegalArgumentException e) {
            // Not a UUID, treat as player name
        }

        // Try to find online player first
        Player onlinePlayer = Bukkit.getPlayerExact(playerNameOrUUID);
        // An exact online name match wins before the offline lookup.
        if (onlinePlayer != null) {
            return onlinePlayer.getUniqueId();
        }

        // Try to find offline player by name (only for players who have joined before)
        @SuppressWarnings("deprecation")
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerNameOrUUID);
        // The hasPlayedBefore test rejects names that have never joined this server.
        if (offlinePlayer != null && offlinePlayer.hasPlayedBefore()) {
            return offlinePlayer.getUniqueId();
        }

        // Null means not found; each caller reports "Player '...' not found!" itself.
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions.
        if (!(sender instanceof Player player)) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Matching is on the lowercased partial, so "St" and "st" suggest the same names.
            String partial = args[0].toLowerCase();

            // Suggest vault numbers based on permissions
            int maxVaults = permissionManager.getMaxVaults(player);
            // Numbers are offered only when the limit is from 1 to 99, and at most 1 to 10; with a
            // limit of 25 and partial "1", this adds "1" and "10", while a limit of 150 adds none.
            if (maxVaults > 0 && maxVaults < 100) { // Don't spam with too many options
                IntStream.rangeClosed(1, Math.min(maxVaults, 10))
                        .mapToObj(String::valueOf)
                        .filter(s -> s.startsWith(partial))
                        .forEach(completions::add);
            }

            // Suggest subcommands
            List<String> subcommands = List.of("list", "info", "delete", "search", "help");
            // Offers five of the subcommand words; the selector aliases are not suggested.
            subcommands.stream()
                    .filter(s -> s.startsWith(partial))
                    .forEach(completions::add);

            // Suggest player names if they can access other vaults
            if (permissionManager.canAccessOtherVaults(player)) {
                // Names are filtered case-insensitively but added in their original case.
                Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .forEach(completions::add);
            }
        }

        if (args.length == 2) {
            String firstArg = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            // Second-argument suggestions depend on the first word, compared in lowercase.
            if ("list".equals(firstArg) && permissionManager.canAccessOtherVaults(player)) {
                // Suggest player names for list command
                Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .forEach(completions::add);
            } else if ("delete".equals(firstArg)) {
                // Suggest vault numbers for delete command
                int maxVaults = permissionManager.getMaxVaults(player);
                // A limit of 0 or below gives an empty range, so no numbers are suggested.
                IntStream.rangeClosed(1, Math.min(maxVaults, 10))
                        .mapToObj(String::valueOf)
                        .filter(s -> s.startsWith(partial))
                        .forEach(completions::add);
            } else {
                // Suggest vault numbers as second argument
                IntStream.rangeClosed(1, 10) // Limit to reasonable suggestions
                        .mapToObj(String::valueOf)
                        .filter(s -> s.startsWith(partial))
                        .forEach(completions::add);
            }
        }

        // Three or more arguments leave the list empty.
        return completions;
    }
}
