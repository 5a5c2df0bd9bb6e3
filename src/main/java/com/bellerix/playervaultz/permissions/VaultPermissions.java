package com.bellerix.playervaultz.permissions;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

/**
 * Centralized permission management for PlayerVaultZ.
 * Handles permission checking, registration, and validation for all plugin
 * features.
 * Provides dynamic vault limits based on player permissions.
 */
public class VaultPermissions {

    // Base permissions
    public static final String BASE_PERMISSION = "playervaultz";
    public static final String USE_PERMISSION = "playervaultz.use";
    public static final String ADMIN_PERMISSION = "playervaultz.admin";

    // Vault access permissions
    public static final String VAULT_BASE = "playervaultz.vaults";
    public static final String VAULT_ACCESS = "playervaultz.vaults.access";
    public static final String VAULT_OTHER = "playervaultz.other";

    // Deletion permissions
    public static final String DELETE_OWN = "playervaultz.delete.own";
    public static final String DELETE_OTHER = "playervaultz.delete.other";
    public static final String DELETE_ALL = "playervaultz.delete.all";

    // Administrative permissions
    public static final String IMPORT = "playervaultz.import";
    public static final String RELOAD = "playervaultz.reload";
    public static final String BYPASS_COOLDOWN = "playervaultz.bypass.cooldown";
    public static final String UNLIMITED_VAULTS = "playervaultz.unlimited.vaults";
    public static final String VIEW_INFO = "playervaultz.info";

    // Absolute safety constraints
    private static final int ABSOLUTE_MAX_VAULTS = 100;
    /**
     * This applies only when no numbered node matches and playervaultz.use is held. Because
     * playervaultz.vaults.1 is registered with default TRUE, most players reach 1 through the
     * numbered loop first.
     */
    private static final int DEFAULT_MAX_VAULTS = 1;

    private final Plugin plugin;

    public VaultPermissions(Plugin plugin) {
        this.plugin = plugin;
        // Registration runs on every construction. Repeats are absorbed by registerPermission
        // rather than failing.
        registerPermissions();
    }

    /**
     * Registers all plugin permissions with the server.
     */
    private void registerPermissions() {
        // Base permissions
        registerPermission(USE_PERMISSION, "Allows basic vault usage", PermissionDefault.TRUE);
        registerPermission(ADMIN_PERMISSION, "Grants all administrative permissions", PermissionDefault.OP);

        // Vault access permissions
        registerPermission(VAULT_ACCESS, "Allows accessing own vaults", PermissionDefault.TRUE);
        registerPermission(VAULT_OTHER, "Allows accessing other players' vaults", PermissionDefault.OP);

        // Deletion permissions
        registerPermission(DELETE_OWN, "Allows deleting own vaults", PermissionDefault.TRUE);
        registerPermission(DELETE_OTHER, "Allows deleting other players' vaults", PermissionDefault.OP);
        registerPermission(DELETE_ALL, "Allows deleting all vaults for a player", PermissionDefault.OP);

        // Administrative permissions
        registerPermission(IMPORT, "Allows importing vault data", PermissionDefault.OP);
        registerPermission(RELOAD, "Allows reloading the plugin", PermissionDefault.OP);
        registerPermission(BYPASS_COOLDOWN, "Bypasses vault access cooldowns", PermissionDefault.OP);
        registerPermission(UNLIMITED_VAULTS, "Allows unlimited vaults", PermissionDefault.OP);
        registerPermission(VIEW_INFO, "Allows viewing vault information", PermissionDefault.OP);

        // Register permissions for specific vault numbers (up to reasonable limit)
        for (int i = 1; i <= ABSOLUTE_MAX_VAULTS; i++) {
            String perm = getVaultLimitPermission(i);
            String desc = "Allows access to " + i + " vault" + (i == 1 ? "" : "s");
            // Only vault 1 is on by default; every higher limit must be granted explicitly.
            PermissionDefault def = i == 1 ? PermissionDefault.TRUE : PermissionDefault.FALSE;
            registerPermission(perm, desc, def);
        }
    }

    /**
     * Safely registers a permission with the server.
     * 
     * @param name         the permission name
     * @param description  the permission description
     * @param defaultValue the default permission value
     */
    private void registerPermission(String name, String description, PermissionDefault defaultValue) {
        // Bukkit's PluginManager.addPermission throws IllegalArgumentException when a node with
        // that name already exists. Catching it per node lets the remaining nodes still register.
        try {
            Permission permission = new Permission(name, description, defaultValue);
            plugin.getServer().getPluginManager().addPermission(permission);
        } catch (IllegalArgumentException e) {
            // Permission already registered; ignore
        }
    }

    /**
     * Gets the maximum number of vaults a player can access based on their
     * permissions.
     * 
     * @param player the player to check
     * @return maximum vault number allowed
     */
    public static int getMaxVaults(Player player) {
        // Delegates to the specific-permission implementation
        return getMaxVaultsAlternative(player);
    }

    /**
     * Alternative implementation of getMaxVaults using specific vault permissions.
     * Checks each numbered vault permission from the highest down.
     * 
     * @param player the player to check
     * @return maximum vault number allowed
     */
    public static int getMaxVaultsAlternative(Player player) {
        // Check for unlimited vaults permission first
        if (player.hasPermission(ADMIN_PERMISSION)) {
            // Admin is checked before the other nodes and short-circuits everything below.
            // Integer.MAX_VALUE stands for "no limit", so callers must not do arithmetic on it
            // unguarded.
            return Integer.MAX_VALUE;
        }

        // The wildcard is checked as a literal node name. hasUnlimitedPages does not check it, so
        // the two methods can disagree for the same player.
        if (player.hasPermission(UNLIMITED_VAULTS) || player.hasPermission(VAULT_BASE + ".*")) {
            return Integer.MAX_VALUE;
        }

        // Check for specific vault limit permissions (highest number first)
        for (int i = ABSOLUTE_MAX_VAULTS; i >= 1; i--) {
            // The scan runs from the highest number down, so the largest granted limit wins. A
            // player holding .5 and .20 gets 20. The worst case is 100 lookups when nothing
            // matches.
            if (player.hasPermission(getVaultLimitPermission(i))) {
                return i;
            }
        }

        // If no specific vault permissions, check for base use permission
        if (player.hasPermission(USE_PERMISSION)) {
            return DEFAULT_MAX_VAULTS;
        }

        // No permissions = no vaults
        return 0;
    }

    /**
     * Checks if a player can access a specific vault number.
     * 
     * @param player      the player to check
     * @param vaultNumber the vault number to check
     * @return true if the player can access the vault
     */
    public static boolean canAccessVault(Player player, int vaultNumber) {
        if (vaultNumber < 1) {
            return false;
        }

        // SAFETY: Reject vault numbers beyond our absolute limit
        if (vaultNumber > ABSOLUTE_MAX_VAULTS) {
            // This check comes before the admin and unlimited checks, so nobody passes above 100,
            // even with an Integer.MAX_VALUE limit.
            return false;
        }

        // Check if player has unlimited permission first
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        if (player.hasPermission(UNLIMITED_VAULTS)) {
            return true;
        }

        if (player.hasPermission(VAULT_BASE + ".*")) {
            return true;
        }

        // Check against specific vault numbers
        int maxVaults = getMaxVaults(player);
        // A player with no relevant permission has maxVaults 0, so every vault number is denied.
        return vaultNumber <= maxVaults;
    }

    /**
     * Checks if a player can access other players' vaults.
     * 
     * @param player the player to check
     * @return true if the player can access other vaults
     */
    public static boolean canAccessOtherVaults(Player player) {
        return player.hasPermission(VAULT_OTHER) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player can delete their own vaults.
     * 
     * @param player the player to check
     * @return true if the player can delete their own vaults
     */
    public static boolean canDeleteOwnVaults(Player player) {
        return player.hasPermission(DELETE_OWN) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player can delete other players' vaults.
     * 
     * @param player the player to check
     * @return true if the player can delete other vaults
     */
    public static boolean canDeleteOtherVaults(Player player) {
        return player.hasPermission(DELETE_OTHER) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player can import vault data.
     * 
     * @param player the player to check
     * @return true if the player can import data
     */
    public static boolean canImport(Player player) {
        return player.hasPermission(IMPORT) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player can bypass vault access cooldowns.
     * 
     * @param player the player to check
     * @return true if the player can bypass cooldowns
     */
    public static boolean canBypassCooldown(Player player) {
        return player.hasPermission(BYPASS_COOLDOWN) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player can view vault information and statistics.
     * 
     * @param player the player to check
     * @return true if the player can view info
     */
    public static boolean canViewInfo(Player player) {
        return player.hasPermission(VIEW_INFO) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Checks if a player has unlimited pages/vaults.
     * 
     * @param player the player to check
     * @return true if the player has unlimited vaults
     */
    public static boolean hasUnlimitedPages(Player player) {
        return player.hasPermission(UNLIMITED_VAULTS) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Gets the specific vault limit permission string for a given number.
     * 
     * @param vaultNumber the vault limit number
     * @return permission string
     */
    public static String getVaultLimitPermission(int vaultNumber) {
        // For example, 7 gives "playervaultz.vaults.7". The same prefix also carries
        // playervaultz.vaults.access and the .* wildcard.
        return VAULT_BASE + "." + vaultNumber;
    }

    /**
     * Gets a comprehensive permission summary for a player.
     * Useful for debugging and administrative commands.
     * 
     * @param player the player to summarize
     * @return formatted permission summary
     */
    public static String getPlayerPermissionSummary(Player player) {
        StringBuilder summary = new StringBuilder();
        summary.append("PlayerVaultZ Permissions for ").append(player.getName()).append(":\n");
        summary.append("- Max Vaults: ").append(hasUnlimitedPages(player)
                ? "Unlimited"
                : getMaxVaults(player)).append("\n");
        summary.append("- Access Others: ").append(canAccessOtherVaults(player)).append("\n");
        summary.append("- Delete Own: ").append(canDeleteOwnVaults(player)).append("\n");
        summary.append("- Delete Others: ").append(canDeleteOtherVaults(player)).append("\n");
        summary.append("- Import: ").append(canImport(player)).append("\n");
        summary.append("- Bypass Cooldown: ").append(canBypassCooldown(player)).append("\n");
        summary.append("- View Info: ").append(canViewInfo(player)).append("\n");
        summary.append("- Admin: ").append(player.hasPermission(ADMIN_PERMISSION));
        return summary.toString();
    }

    /**
     * Validates if a vault number is within acceptable bounds and player access.
     * 
     * @param player      the player to check
     * @param vaultNumber the vault number to validate
     * @return true if the vault number is valid for the player
     */
    public static boolean isValidVaultNumber(Player player, int vaultNumber) {
        // These bounds repeat the checks at the start of canAccessVault.
        if (vaultNumber < 1 || vaultNumber > ABSOLUTE_MAX_VAULTS) {
            return false;
        }

        return canAccessVault(player, vaultNumber);
    }

    /**
     * Gets the next available vault number for a player.
     * Considers the player's maximum vault limit.
     * 
     * @param player         the player to check
     * @param existingVaults list of existing vault numbers
     * @return next available vault number, or -1 if no more vaults
     */
    public static int getNextAvailableVault(Player player, List<Integer> existingVaults) {
        // existingVaults must be non-null. maxVaults is computed before the unlimited branch,
        // which never uses it.
        int maxVaults = getMaxVaults(player);

        // If unlimited, just find the next sequential number
        if (hasUnlimitedPages(player)) {
            // The scan stops at the first free slot, capped at 100. With [1, 2, 4] it scans 1 to 5
            // and returns 3. With [1, 2, 3] it returns 4. Collections.max is guarded because it
            // throws on an empty list.
            for (int i = 1; i <= Math.min(ABSOLUTE_MAX_VAULTS,
                    existingVaults.isEmpty() ? 1 : Collections.max(existingVaults) + 1); i++) {
                if (!existingVaults.contains(i)) {
                    return i;
                }
            }
            // If all are taken, return next available beyond max
            int next = existingVaults.isEmpty() ? 1 : Collections.max(existingVaults) + 1;
            // This is reached only when every number from 1 to 100 is taken. In that case next is
            // at least 101 and the method returns -1.
            return next <= ABSOLUTE_MAX_VAULTS ? next : -1;
        }

        // Find next available within limit
        for (int i = 1; i <= Math.min(maxVaults, ABSOLUTE_MAX_VAULTS); i++) {
            // The scan is capped at 100 because maxVaults can be Integer.MAX_VALUE for the
            // wildcard. With maxVaults 3 and [1, 3], it returns 2.
            if (!existingVaults.contains(i)) {
                return i;
            }
        }

        // This is also the result when maxVaults is 0, since the loop never runs.
        return -1; // No more vaults available
    }

    /**
     * SECURITY AUDIT METHOD: Validates that a player's vault access is within their
     * permission limits, logging a warning when the absolute limit is exceeded.
     * 
     * @param player         the player to validate
     * @param requestedVault the vault number being requested
     * @return true if access should be granted, false if it should be denied
     */
    public static boolean auditPlayerVaultAccess(Player player, int requestedVault) {
        // SECURITY CHECK 1: Absolute limit validation
        if (requestedVault > ABSOLUTE_MAX_VAULTS) {
            // Log security violation
            final Plugin plugin = player.getServer().getPluginManager().getPlugin("PlayerVaultZ");
            // The plugin is looked up by the name "PlayerVaultZ". If it is not found, the denial
            // below still happens, but nothing is logged.
            if (plugin != null) {
                plugin.getLogger().warning(String.format(
                        "[SECURITY] Player %s attempted to access vault %d (exceeds absolute limit of %d)",
                        player.getName(), requestedVault, ABSOLUTE_MAX_VAULTS));
            }
            // Only requests above the limit are logged. Numbers below 1 fall through to
            // canAccessVault and are denied without a warning.
            return false;
        }

        // SECURITY CHECK 2: Permission-based validation
        return canAccessVault(player, requestedVault);
    }
}
