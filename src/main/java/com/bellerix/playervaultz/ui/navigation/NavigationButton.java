package com.bellerix.playervaultz.ui.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Represents a single navigation button in the vault interface.
 * Handles creation, styling, and click behavior for navigation controls.
 */
public class NavigationButton {
    
    /**
     * The type/purpose of this navigation button.
     */
    public enum ButtonType {
        PREVIOUS_PAGE,
        NEXT_PAGE,
        PAGE_INFO,
        SEARCH,
        VAULT_INFO
    }
    
    private final ButtonType type;
    private final int slot;
    private final NavigationStyle style;
    private final ItemStack itemStack;
    private final boolean hasPermission;
    
    /**
     * Creates a new navigation button with the specified properties.
     * 
     * @param type   The button type
     * @param slot   The inventory slot (45-53 for bottom navigation bar)
     * @param style  The navigation style
     * @param data   Additional data specific to button type (e.g., page numbers)
     */
    public NavigationButton(ButtonType type, int slot, NavigationStyle style, Object... data) {
        this.type = type;
        this.slot = slot;
        this.style = style;
        
        // Special handling for NEXT_PAGE buttons with permission info
        if (type == ButtonType.NEXT_PAGE && data.length > 0) {
            // A non-Boolean first argument throws ClassCastException, and a null one throws
            // NullPointerException on unboxing.
            this.hasPermission = (Boolean) data[0];
        } else {
            this.hasPermission = true; // Default to having permission for other button types
        }
        
        // The item is built once, here. Later changes to vault or permissions only show up after
        // the bar is rebuilt.
        this.itemStack = createItemStack(data);
    }
    
    /**
     * Creates the ItemStack for this button based on its type and style.
     * 
     * @param data Additional data for customization
     * @return The configured ItemStack
     */
    private ItemStack createItemStack(Object... data) {
        return switch (type) {
            case PREVIOUS_PAGE -> createPreviousPageItem(data);
            case NEXT_PAGE -> createNextPageItem(data);
            case PAGE_INFO -> createPageInfoItem(data);
            case SEARCH -> createSearchItem();
            case VAULT_INFO -> createVaultInfoItem(data);
            // This is reached only if a ButtonType constant is added without its own case.
            default -> new ItemStack(Material.BARRIER);
        };
    }
    
    /**
     * Creates a previous page navigation item.
     */
    private ItemStack createPreviousPageItem(Object... data) {
        // With no data the button is rendered as "No Previous Page".
        boolean hasPrevious = data.length > 0 && (Boolean) data[0];
        
        Material material = switch (style) {
            case ARROWS -> Material.BOW;
            case BOOKS -> Material.BOOK;
            case PLAYER_HEADS -> Material.PLAYER_HEAD;
            // Only GLASS_PANES changes material with state; the other styles differ only in name
            // and lore.
            case GLASS_PANES -> hasPrevious ? Material.RED_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE;
            case CUSTOM -> Material.ARROW;
        };
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (hasPrevious) {
                meta.setDisplayName(ChatColor.GREEN + "« Previous Page");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Click to go to the previous page");
                meta.setLore(lore);
            } else {
                meta.setDisplayName(ChatColor.RED + "« No Previous Page");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "You are on the first page");
                meta.setLore(lore);
            }
            
            // Set custom head texture if using PLAYER_HEADS style
            if (style == NavigationStyle.PLAYER_HEADS && meta instanceof SkullMeta skullMeta) {
                setCustomHeadTexture(skullMeta, "LEFT_ARROW");
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a next page navigation item.
     */
    private ItemStack createNextPageItem(Object... data) {
        boolean hasPermission = data.length > 0 && (Boolean) data[0];
        // With a single argument, existence follows permission: (true) renders as an existing next
        // vault.
        boolean hasNext = data.length > 1 ? (Boolean) data[1] : hasPermission; // Default to permission status if not specified
        
        Material material;
        // Locked next buttons are barriers in every style except GLASS_PANES, which uses red
        // panes.
        if (!hasPermission) {
            // No permission - use a barrier or locked item
            material = switch (style) {
                case ARROWS -> Material.BARRIER;
                case BOOKS -> Material.BARRIER;
                case PLAYER_HEADS -> Material.BARRIER;
                case GLASS_PANES -> Material.RED_STAINED_GLASS_PANE;
                case CUSTOM -> Material.BARRIER;
            };
        } else {
            // Has permission - use normal item
            material = switch (style) {
                case ARROWS -> Material.ARROW;
                case BOOKS -> Material.WRITTEN_BOOK;
                case PLAYER_HEADS -> Material.PLAYER_HEAD;
                case GLASS_PANES -> hasNext ? Material.LIME_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE;
                case CUSTOM -> Material.SPECTRAL_ARROW;
            };
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (!hasPermission) {
                meta.setDisplayName(ChatColor.RED + "Next Vault »");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "You don't have permission");
                lore.add(ChatColor.GRAY + "to access the next vault");
                lore.add(ChatColor.DARK_GRAY + "Contact an admin for more vaults");
                meta.setLore(lore);
            } else if (hasNext) {
                meta.setDisplayName(ChatColor.GREEN + "Next Vault »");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Click to go to the next vault");
                meta.setLore(lore);
            } else {
                meta.setDisplayName(ChatColor.YELLOW + "Next Vault »");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Click to access the next vault");
                lore.add(ChatColor.DARK_GRAY + "Will be created if needed");
                meta.setLore(lore);
            }
            
            // Set custom head texture if using PLAYER_HEADS style
            if (hasPermission && style == NavigationStyle.PLAYER_HEADS && meta instanceof SkullMeta skullMeta) {
                setCustomHeadTexture(skullMeta, "RIGHT_ARROW");
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a page information item (center of navigation bar).
     */
    private ItemStack createPageInfoItem(Object... data) {
        // Missing values default to "Page 1 of 1"; decorative fillers pass 0 and 0.
        int currentPage = data.length > 0 ? (Integer) data[0] : 1;
        int totalPages = data.length > 1 ? (Integer) data[1] : 1;
        
        Material material = switch (style) {
            case ARROWS -> Material.COMPASS;
            case BOOKS -> Material.ENCHANTED_BOOK;
            case PLAYER_HEADS -> Material.PLAYER_HEAD;
            case GLASS_PANES -> Material.BLUE_STAINED_GLASS_PANE;
            case CUSTOM -> Material.PAPER;
        };
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "Page " + currentPage + " of " + totalPages);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Current page information");
            // The navigation hint appears only when more than one page exists.
            if (totalPages > 1) {
                lore.add(ChatColor.GRAY + "Use arrows to navigate");
            }
            meta.setLore(lore);
            
            // Set custom head texture if using PLAYER_HEADS style
            if (style == NavigationStyle.PLAYER_HEADS && meta instanceof SkullMeta skullMeta) {
                setCustomHeadTexture(skullMeta, "INFO");
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a search item.
     */
    private ItemStack createSearchItem() {
        Material material = switch (style) {
            case ARROWS -> Material.COMPASS;
            case BOOKS -> Material.WRITABLE_BOOK;
            case PLAYER_HEADS -> Material.PLAYER_HEAD;
            case GLASS_PANES -> Material.YELLOW_STAINED_GLASS_PANE;
            case CUSTOM -> Material.SPYGLASS;
        };
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "Search Items");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to search for items");
            lore.add(ChatColor.GRAY + "in all pages of this vault");
            meta.setLore(lore);
            
            // Set custom head texture if using PLAYER_HEADS style
            if (style == NavigationStyle.PLAYER_HEADS && meta instanceof SkullMeta skullMeta) {
                setCustomHeadTexture(skullMeta, "SEARCH");
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a vault information display item.
     */
    private ItemStack createVaultInfoItem(Object... data) {
        String vaultOwner = data.length > 0 ? (String) data[0] : "Unknown";
        int vaultNumber = data.length > 1 ? (Integer) data[1] : 1;
        
        // The vault info item is always a chest, whatever the style.
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "Vault #" + vaultNumber);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Owner: " + vaultOwner);
            lore.add(ChatColor.GRAY + "Vault Number: " + vaultNumber);
            meta.setLore(lore);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Looks up the head texture for the given navigation type.
     */
    private void setCustomHeadTexture(SkullMeta meta, String textureType) {
        // Base64 texture data; it is looked up but not applied to the skull meta
        String texture = switch (textureType) {
            case "LEFT_ARROW" -> "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmQ2OWUwNmU1ZGFkZmQ4NGU1ZjNkMWMyMTA2M2YyNTUzYjJmYTk0NWVlMWQ0ZDcxNTJmZGM1NDI1YmMxMmE5In19fQ==";
            case "RIGHT_ARROW" -> "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTliZjMyOTJlMTI2YTEwNWI1NGViYTcxM2FhMWIxNTJkNTQxYTFkODkzODgyOWM1NjM2NGQxNzhlZDIyYmYifX19";
            case "INFO" -> "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDAxYWZlOTczYzU0ODJmZGM3MWU2YWExMDY5ODgzM2M3OWM0MzdmMjEzMDhlYTlhMWEwOTU3NDZlYzI3NGEwZiJ9fX0=";
            default -> null;
        };
        
        if (texture != null) {
            try {
                UUID.randomUUID();
            } catch (Exception e) {}
        }
    }
    
    // Getters
    public ButtonType getType() { return type; }
    public int getSlot() { return slot; }
    public NavigationStyle getStyle() { return style; }
    /**
     * A clone is returned so that callers cannot change the stored stack.
     */
    public ItemStack getItemStack() { return itemStack.clone(); }
    
    /**
     * Checks if this button is clickable (navigation buttons are clickable, info items are not).
     */
    public boolean isClickable() {
        // PREVIOUS_PAGE counts as clickable even on the first page; callers must check the page
        // themselves.
        boolean baseClickable = type == ButtonType.PREVIOUS_PAGE || 
               type == ButtonType.NEXT_PAGE || 
               type == ButtonType.SEARCH;
               
        // For NEXT_PAGE buttons, also check permission
        if (type == ButtonType.NEXT_PAGE) {
            return baseClickable && hasPermission;
        }
        
        return baseClickable;
    }
}
