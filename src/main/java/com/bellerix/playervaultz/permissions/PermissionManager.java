package com.bellerix.playervaultz.permissions;

import com.bellerix.playervaultz.PlayerVaultZ;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Permission facade for PlayerVaultZ.
 * Delegates every check directly to {@link VaultPermissions}; nothing is cached.
 */
public class PermissionManager {

    private final Plugin plugin;
    private final Logger logger;
    private final VaultPermissions vaultPermissions;



    public PermissionManager(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Constructing VaultPermissions registers every playervaultz permission node with the
        // server. That registration is what gives nodes such as playervaultz.vaults.1 their
        // declared defaults.
        this.vaultPermissions = new VaultPermissions(plugin);

        logger.info("PermissionManager: Initialized with direct permission checking (no caching)");
    }

    /**
     * Shuts down the permission manager. Nothing to release.
     */
    public void shutdown() {

    }



    /**
     * Logs that there is no cache to clear, since permissions are checked directly.
     */
    public void clearAllCaches() {
        logger.info("PermissionManager: No cache to clear (using direct permission checks)");
    }

    /**
     * Logs that there is no cache to refresh for the player, since permissions
     * are checked directly.
     *
     * @param player the player whose permissions to refresh
     */
    public void refreshPlayerPermissions(Player player) {
        // This logs at info level on every call, unlike invalidateCache, which logs only in debug
        // mode.
        logger.info(String.format("PermissionManager: No cache to refresh for player %s (using direct permission checks)", player.getName()));
    }

    /**
     * No-op kept for callers that expect a cache; logs the call in debug mode.
     *
     * @param player the player whose cache to invalidate
     */
    public void invalidateCache(Player player) {
        // No-op: we use direct permission checks now
        if (plugin instanceof PlayerVaultZ pvz) {
            // Debug output appears only when the plugin is the PlayerVaultZ main class; any other
            // Plugin instance logs nothing here.
            if (pvz.isDebugMode()) {
                pvz.getLogger().info(String.format("[DEBUG] PermissionManager: invalidateCache called for %s (no-op)", player.getName()));
            }
        }
    }

    /**
     * Gets the maximum number of vaults a player can access directly.
     * 
     * @param player the player to check
     * @return maximum vaults accessible
     */
    public int getMaxVaults(Player player) {
        // The result is Integer.MAX_VALUE for admin, playervaultz.unlimited.vaults or
        // playervaultz.vaults.*, and 0 for a player with none of the relevant nodes. Adding to it
        // can overflow.
        int maxVaults = VaultPermissions.getMaxVaults(player);
        if (plugin instanceof PlayerVaultZ pvz) {
            if (pvz.isDebugMode()) {
                pvz.getLogger().info(String.format("[DEBUG] PermissionManager: Player %s has %d max vaults (isOp: %s)", 
                    player.getName(), maxVaults, player.isOp()));
            }
        }
        return maxVaults;
    }

    /**
     * Checks if a player can access a specific vault number.
     * 
     * @param player      the player to check
     * @param vaultNumber the vault number to check
     * @return true if the player can access the vault
     */
    public boolean canAccessVault(Player player, int vaultNumber) {
        // Non-positive numbers are rejected before delegating, so the debug block never runs for
        // them. Numbers above 100 still go to VaultPermissions.canAccessVault, which returns false
        // even for admins.
        if (vaultNumber < 1) {
            return false;
        }

        boolean canAccess = VaultPermissions.canAccessVault(player, vaultNumber);
        
        // Debug logging for vault access checks
        if (plugin instanceof PlayerVaultZ pvz) {
            if (pvz.isDebugMode()) {
                // These extra permission lookups happen only in debug mode and do not change the
                // returned value.
                int maxVaults = VaultPermissions.getMaxVaults(player);
                boolean hasUnlimited = VaultPermissions.hasUnlimitedPages(player);
                pvz.getLogger().info(String.format("[DEBUG] PermissionManager: Player %s accessing vault %d - maxVaults=%d, unlimited=%s, canAccess=%s", 
                    player.getName(), vaultNumber, maxVaults, hasUnlimited, canAccess));
            }
        }
        
        return canAccess;
    }

    /**
     * Checks if a player can access other players' vaults.
     * 
     * @param player the player to check
     * @return true if the player can access other vaults
     */
    public boolean canAccessOtherVaults(Player player) {
        return VaultPermissions.canAccessOtherVaults(player);
    }

    /**
     * Checks if a player can delete their own vaults.
     * 
     * @param player the player to check
     * @return true if the player can delete their own vaults
     */
    public boolean canDeleteOwnVaults(Player player) {
        return VaultPermissions.canDeleteOwnVaults(player);
    }

    /**
     * Checks if a player can delete other players' vaults.
     * 
     * @param player the player to check
     * @return true if the player can delete other vaults
     */
    public boolean canDeleteOtherVaults(Player player) {
        return VaultPermissions.canDeleteOtherVaults(player);
    }

    /**
     * Checks if a player can import vault data.
     * 
     * @param player the player to check
     * @return true if the player can import data
     */
    public boolean canImport(Player player) {
        return VaultPermissions.canImport(player);
    }

    /**
     * Checks if a player can bypass vault access cooldowns.
     * 
     * @param player the player to check
     * @return true if the player can bypass cooldowns
     */
    public boolean canBypassCooldown(Player player) {
        return VaultPermissions.canBypassCooldown(player);
    }

    /**
     * Checks if a player has unlimited pages/vaults.
     * 
     * @param player the player to check
     * @return true if the player has unlimited vaults
     */
    public boolean hasUnlimitedPages(Player player) {
        return VaultPermissions.hasUnlimitedPages(player);
    }

    /**
     * Checks if a player can view vault information and statistics.
     * 
     * @param player the player to check
     * @return true if the player can view vault info
     */
    public boolean canViewInfo(Player player) {
        return VaultPermissions.canViewInfo(player);
    }

    /**
     * Gets the next available vault number for a player.
     * Considers the player's maximum vault limit.
     * 
     * @param player     the player to check
     * @param existingVaults list of existing vault numbers
     * @return next available vault number, or -1 if no more vaults
     */
    public int getNextAvailableVault(Player player, List<Integer> existingVaults) {
        return VaultPermissions.getNextAvailableVault(player, existingVaults);
    }

    /**
     * Gets a comprehensive permission summary for a player.
     * Useful for debugging and administrative commands.
     * 
     * @param player the player to summarize
     * @return formatted permission summary
     */
    public String getPermissionSummary(Player player) {
        // For admin, unlimited or playervaultz.vaults.* holders, maxVaults is Integer.MAX_VALUE.
        // The "Unlimited" label follows hasUnlimitedPages, which checks only the first two. A
        // player holding just the wildcard therefore shows 2147483647.
        int maxVaults = VaultPermissions.getMaxVaults(player);
        boolean hasUnlimited = VaultPermissions.hasUnlimitedPages(player);
        boolean isAdmin = player.hasPermission("playervaultz.admin");

        return String.format(
            "Permission Summary for %s:\n" +
            "- Max Vaults: %s\n" +
            "- Access Others: %s\n" +
            "- Delete Own: %s\n" +
            "- Delete Others: %s\n" +
            "- Import: %s\n" +
            "- Bypass Cooldown: %s\n" +
            "- View Info: %s\n" +
            "- Admin: %s\n" +
            "- Is OP: %s\n",
            player.getName(),
            hasUnlimited ? "Unlimited" : String.valueOf(maxVaults),
            VaultPermissions.canAccessOtherVaults(player),
            VaultPermissions.canDeleteOwnVaults(player),
            VaultPermissions.canDeleteOtherVaults(player),
            VaultPermissions.canImport(player),
            VaultPermissions.canBypassCooldown(player),
            VaultPermissions.canViewInfo(player),
            isAdmin,
            player.isOp()
        );
    }

    /**
     * Gets a description of the permission system for monitoring and debugging.
     * 
     * @return permission system statistics string
     */
    public String getCacheStats() {
        // This is fixed text that never changes; it reports no measured or per-player data.
        return """
               Permission System Statistics:
               - Caching: Disabled (using direct permission checks)
               - Performance: Real-time permission validation
               - Responsiveness: Immediate permission changes
               """;
    }


}
