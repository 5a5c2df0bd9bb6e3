package com.bellerix.playervaultz.ui.navigation;

/**
 * Defines different styles of navigation interfaces for the vault system.
 * Each style provides a different visual and interaction approach.
 */
public enum NavigationStyle {
    
    /**
     * Arrow-based navigation with bow/arrow items.
     */
    ARROWS("Arrows", "Uses bow and arrow items for navigation"),
    
    /**
     * Book-based navigation with written books and book items.
     */
    BOOKS("Books", "Uses book and written book items for navigation"),
    
    /**
     * Player head navigation.
     */
    PLAYER_HEADS("Player Heads", "Uses player heads with custom arrow textures"),
    
    /**
     * Colorful glass panes for navigation buttons.
     */
    GLASS_PANES("Glass Panes", "Uses colored glass panes for navigation"),
    
    /**
     * Custom style.
     */
    CUSTOM("Custom", "Uses custom items defined in configuration");
    
    private final String displayName;
    private final String description;
    
    NavigationStyle(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }
    
    /**
     * Gets the human-readable display name for this style.
     * 
     * @return The display name
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Gets the description of this navigation style.
     * 
     * @return The style description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Parses a navigation style from a string.
     * 
     * @param name The style name to parse
     * @return The corresponding NavigationStyle, or ARROWS as default
     */
    public static NavigationStyle fromString(String name) {
        if (name == null) {
            return ARROWS;
        }
        
        try {
            // Matching is case-insensitive against constant names, not display names:
            // "player_heads" gives PLAYER_HEADS, but "Player Heads" falls back to ARROWS.
            return NavigationStyle.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ARROWS; // Default fallback
        }
    }
    
    /**
     * Returns the display name, so fromString(style.toString()) gives ARROWS for PLAYER_HEADS and
     * GLASS_PANES; store name() instead.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
