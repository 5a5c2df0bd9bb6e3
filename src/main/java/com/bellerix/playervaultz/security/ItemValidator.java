/*
 * Decides whether an item stack may be accepted by running a fixed series of checks and returning
 * the first failure with a readable reason. validateItem applies material, stack size, enchantment
 * and durability checks in that order. It then runs an NBT scan when checkNbtData is on, and name
 * and lore limits when allowCustomItems is off; the settings object passed in supplies these
 * switches and limits. Null and AIR always pass, and with blockIllegalItems off every item passes.
 * Atomic counters track each call and each rejection by kind, so getStats can report them from any
 * thread.
 */
package com.bellerix.playervaultz.security;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * PlayerVaultZ - Item Validation System
 *
 * Item and NBT validation that rejects:
 * - Illegal enchantments and enchantment levels
 * - Oversized or deeply nested NBT data
 * - Banned materials and creative-only items
 * - Items with suspicious display names or lore
 * - Invalid stack sizes and durability values
 */
public class ItemValidator {

    // Configuration from SecurityConfig
    private final SecurityConfig.SecuritySettings settings;
    private final Logger logger;

    // Statistics tracking
    private final AtomicLong totalValidations = new AtomicLong(0);
    /**
     * blockedItems counts every rejection, exceptions included; the three below count only their
     * own kind, so stack, durability, name and lore rejections show up in blockedItems alone.
     */
    private final AtomicLong blockedItems = new AtomicLong(0);
    private final AtomicLong enchantmentViolations = new AtomicLong(0);
    private final AtomicLong materialViolations = new AtomicLong(0);
    private final AtomicLong nbtViolations = new AtomicLong(0);

    public ItemValidator(SecurityConfig.SecuritySettings settings) {
        this.settings = settings;
        this.logger = Logger.getLogger("PlayerVaultZ-ItemValidator");
    }

    /**
     * Validate an item for legitimacy and security
     */
    public ItemValidationResult validateItem(ItemStack item) {
        // Counted before any early return, so null, AIR and calls with validation off are part of
        // the total and lower the block rate.
        totalValidations.incrementAndGet();

        // Null or AIR items are always valid
        if (item == null || item.getType() == Material.AIR) {
            return ItemValidationResult.valid();
        }

        // Skip validation if disabled
        if (!settings.blockIllegalItems) {
            // With blocking off nothing below runs and no violation counter moves.
            return ItemValidationResult.valid();
        }

        // Checks stop at the first failure, so a later problem on the same item is neither
        // reported nor counted.
        try {
            // Validate material
            ItemValidationResult materialResult = validateMaterial(item);
            if (!materialResult.isValid()) {
                materialViolations.incrementAndGet();
                blockedItems.incrementAndGet();
                return materialResult;
            }

            // Validate stack size
            ItemValidationResult stackResult = validateStackSize(item);
            if (!stackResult.isValid()) {
                blockedItems.incrementAndGet();
                return stackResult;
            }

            // Validate enchantments
            ItemValidationResult enchantResult = validateEnchantments(item);
            if (!enchantResult.isValid()) {
                enchantmentViolations.incrementAndGet();
                blockedItems.incrementAndGet();
                return enchantResult;
            }

            // Validate durability
            ItemValidationResult durabilityResult = validateDurability(item);
            if (!durabilityResult.isValid()) {
                blockedItems.incrementAndGet();
                return durabilityResult;
            }

            // Validate NBT data
            if (settings.checkNbtData) {
                ItemValidationResult nbtResult = validateNBTData(item);
                if (!nbtResult.isValid()) {
                    nbtViolations.incrementAndGet();
                    blockedItems.incrementAndGet();
                    return nbtResult;
                }
            }

            // Validate custom item properties
            if (!settings.allowCustomItems) {
                ItemValidationResult customResult = validateCustomItem(item);
                if (!customResult.isValid()) {
                    blockedItems.incrementAndGet();
                    return customResult;
                }
            }

            return ItemValidationResult.valid();

        } catch (Exception e) {
            // Any exception from the checks or the item API becomes a rejection instead of
            // reaching the caller.
            logger.warning("Item validation failed with exception: " + e.getMessage());
            blockedItems.incrementAndGet();
            return ItemValidationResult.invalid("Validation error: " + e.getMessage());
        }
    }

    /**
     * Validate item material
     */
    private ItemValidationResult validateMaterial(ItemStack item) {
        // bannedMaterials is matched exactly against the material's string form, so its entries
        // must use the same case and spelling.
        Material material = item.getType();

        // Check banned materials
        if (settings.bannedMaterials.contains(material.toString())) {
            return ItemValidationResult.invalid("Banned material: " + material);
        }

        // Check for legacy materials
        if (material.toString().contains("LEGACY")) {
            // Any material whose name contains LEGACY is rejected here, even if it is not in
            // bannedMaterials.
            return ItemValidationResult.invalid("Legacy material not allowed: " + material);
        }

        // Check for creative-only materials
        switch (material) {
            // Fixed list, rejected whatever bannedMaterials holds; materials not listed fall out
            // of the switch and pass.
            case COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, REPEATING_COMMAND_BLOCK:
                return ItemValidationResult.invalid("Command blocks not allowed");

            case STRUCTURE_BLOCK:
                return ItemValidationResult.invalid("Structure blocks not allowed");

            case JIGSAW:
                return ItemValidationResult.invalid("Jigsaw blocks not allowed");

            case BARRIER:
                return ItemValidationResult.invalid("Barrier blocks not allowed");

            case BEDROCK:
                return ItemValidationResult.invalid("Bedrock not allowed");

            case DEBUG_STICK:
                return ItemValidationResult.invalid("Debug sticks not allowed");

            case KNOWLEDGE_BOOK:
                return ItemValidationResult.invalid("Knowledge books not allowed");
        }

        return ItemValidationResult.valid();
    }

    /**
     * Validate stack size
     */
    private ItemValidationResult validateStackSize(ItemStack item) {
        // Vanilla limit for the type, such as 64, 16 or 1.
        int maxStackSize = item.getType().getMaxStackSize();
        int actualAmount = item.getAmount();

        // Scale the vanilla maximum by the configured multiplier
        int allowedMax = (int) (maxStackSize * settings.maxStackSizeMultiplier);

        // The cast drops any fraction: with a multiplier of 1.5, a 64 stack allows 96 and a 1
        // stack still allows 1. The upper bound is tested before the zero-or-negative check.
        if (actualAmount > allowedMax) {
            return ItemValidationResult.invalid(
                    String.format("Stack size too large: %d (max allowed: %d)", actualAmount, allowedMax));
        }

        // Zero or negative amounts are rejected although they fall under the upper bound.
        if (actualAmount <= 0) {
            return ItemValidationResult.invalid("Invalid stack size: " + actualAmount);
        }

        return ItemValidationResult.valid();
    }

    /**
     * Validate enchantments
     */
    private ItemValidationResult validateEnchantments(ItemStack item) {
        // No meta means there are no enchantments to inspect.
        if (!item.hasItemMeta()) {
            return ItemValidationResult.valid();
        }

        ItemMeta meta = item.getItemMeta();
        if (!meta.hasEnchants()) {
            return ItemValidationResult.valid();
        }

        // Each enchantment goes through four checks in turn; the first that fails ends the whole
        // method.
        for (Map.Entry<Enchantment, Integer> enchantment : meta.getEnchants().entrySet()) {
            Enchantment enchant = enchantment.getKey();
            int level = enchantment.getValue();

            // Check enchantment level limits
            if (level > settings.maxEnchantLevel) {
                // The configured cap applies to every enchantment alike.
                return ItemValidationResult.invalid(
                        String.format("Enchantment level too high: %s %d (max: %d)",
                                enchant.getKey().getKey(), level, settings.maxEnchantLevel));
            }

            // Check for impossible enchantment levels
            int vanillaMax = enchant.getMaxLevel();
            // An enchantment with getMaxLevel 5 passes here up to level 10; it must also stay
            // within the configured cap, so the lower of the two limits decides.
            if (level > vanillaMax * 2) { // Allow up to twice the vanilla maximum
                return ItemValidationResult.invalid(
                        String.format("Enchantment level impossible: %s %d (vanilla max: %d)",
                                enchant.getKey().getKey(), level, vanillaMax));
            }

            // Check for conflicting enchantments
            for (Enchantment otherEnchant : meta.getEnchants().keySet()) {
                // Each pair is tested again when the outer loop reaches its other member;
                // whichever member comes first in map iteration order is named first in the
                // reason.
                if (!enchant.equals(otherEnchant) && enchant.conflictsWith(otherEnchant)) {
                    return ItemValidationResult.invalid(
                            String.format("Conflicting enchantments: %s and %s",
                                    enchant.getKey().getKey(), otherEnchant.getKey().getKey()));
                }
            }

            // Validate enchantment can be applied to this item type
            if (!enchant.canEnchantItem(item)) {
                // canEnchantItem decides whether this enchantment may be applied to this item's
                // type.
                return ItemValidationResult.invalid(
                        String.format("Invalid enchantment for item: %s on %s",
                                enchant.getKey().getKey(), item.getType()));
            }
        }

        return ItemValidationResult.valid();
    }

    /**
     * Validate item durability
     */
    private ItemValidationResult validateDurability(ItemStack item) {
        // Items with no durability range skip this check entirely.
        if (item.getType().getMaxDurability() <= 0) {
            return ItemValidationResult.valid(); // Not a damageable item
        }

        short maxDurability = item.getType().getMaxDurability();
        // The getDurability value must lie between 0 and getMaxDurability inclusive: with a
        // maximum of 250, a value of 251 is rejected.
        short currentDurability = item.getDurability();

        // Check for negative durability
        if (currentDurability < 0) {
            return ItemValidationResult.invalid("Negative durability: " + currentDurability);
        }

        // Check for durability exceeding maximum
        if (currentDurability > maxDurability) {
            return ItemValidationResult.invalid(
                    String.format("Durability too high: %d (max: %d)", currentDurability, maxDurability));
        }

        return ItemValidationResult.valid();
    }

    /**
     * Validate NBT data
     */
    private ItemValidationResult validateNBTData(ItemStack item) {
        // Only items with meta are scanned; plain stacks pass.
        if (!item.hasItemMeta()) {
            return ItemValidationResult.valid();
        }

        // Check for oversized NBT data
        String itemString = item.toString();
        // Size is measured as the length of the item's toString text; more than 10000 characters
        // is rejected.
        if (itemString.length() > 10000) { // 10000 character limit
            return ItemValidationResult.invalid(
                    "NBT data too large: " + itemString.length() + " characters");
        }

        // Check for suspicious NBT tags that might indicate exploits
        String[] suspiciousNBTTags = {
                "CanDestroy", "CanPlaceOn", "HideFlags", "Unbreakable",
                "AttributeModifiers"
        };

        // Matching is case-insensitive on the same text; each tag found writes one info line and
        // never causes a rejection.
        String lowerItemString = itemString.toLowerCase();
        for (String suspiciousTag : suspiciousNBTTags) {
            if (lowerItemString.contains(suspiciousTag.toLowerCase())) {
                // Log but don't block
                logger.info("Item contains suspicious NBT tag: " + suspiciousTag);
            }
        }

        // Check for excessively nested NBT data
        int braceDepth = 0;
        // Depth is the highest count of unclosed braces reached while scanning left to right, so
        // {a:{b:{}}} reaches 3. Braces inside text values count as well.
        int maxDepth = 0;
        for (char c : itemString.toCharArray()) {
            if (c == '{') braceDepth++;
            else if (c == '}') braceDepth--;
            maxDepth = Math.max(maxDepth, braceDepth);
        }

        // Depth 21 or more is rejected; 20 is the highest depth allowed.
        if (maxDepth > 20) {
            return ItemValidationResult.invalid("NBT nesting too deep: " + maxDepth + " levels");
        }

        return ItemValidationResult.valid();
    }

    /**
     * Validate custom item properties
     */
    private ItemValidationResult validateCustomItem(ItemStack item) {
        // Reached only when custom items are disallowed; items without meta pass.
        if (!item.hasItemMeta()) {
            return ItemValidationResult.valid();
        }

        ItemMeta meta = item.getItemMeta();

        // Check display name
        if (meta.hasDisplayName()) {
            // These are lowercase matches: "admin" and "creative" are caught anywhere in the name,
            // "op" only as a word of its own, colour codes left out.
            String displayName = meta.getDisplayName();

            // Check for admin/op related names
            if (displayName.toLowerCase().contains("admin") ||
                    ChatColor.stripColor(displayName).toLowerCase().matches("(?s).*\\bop\\b.*") ||
                    displayName.toLowerCase().contains("creative")) {
                return ItemValidationResult.invalid("Suspicious display name: " + displayName);
            }

            // Check for extremely long names
            if (displayName.length() > 100) {
                // Length counts the raw name, colour codes included, and is checked only after the
                // word tests pass.
                return ItemValidationResult.invalid(
                        "Display name too long: " + displayName.length() + " characters");
            }
        }

        // Check lore
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            // More than 20 lines is rejected before any line's length is checked.
            if (lore.size() > 20) {
                return ItemValidationResult.invalid("Too many lore lines: " + lore.size());
            }

            for (String loreLine : lore) {
                // Each line may hold at most 200 characters, colour codes included.
                if (loreLine.length() > 200) {
                    return ItemValidationResult.invalid(
                            "Lore line too long: " + loreLine.length() + " characters");
                }
            }
        }

        return ItemValidationResult.valid();
    }

    /**
     * Get validation statistics
     */
    public ValidationStats getStats() {
        // Counters are read one after another, so during concurrent validation the values can come
        // from slightly different moments.
        return new ValidationStats(
                totalValidations.get(),
                blockedItems.get(),
                enchantmentViolations.get(),
                materialViolations.get(),
                nbtViolations.get()
        );
    }

    // ================================
    // RESULT CLASSES
    // ================================

    /**
     * Result of item validation
     */
    public static class ItemValidationResult {
        private final boolean valid;
        private final String reason;

        private ItemValidationResult(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        /**
         * A passing result carries the reason text Valid.
         */
        public static ItemValidationResult valid() {
            return new ItemValidationResult(true, "Valid");
        }

        public static ItemValidationResult invalid(String reason) {
            return new ItemValidationResult(false, reason);
        }

        public boolean isValid() {
            return valid;
        }

        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return valid ? "Valid" : "Invalid: " + reason;
        }
    }

    /**
     * Item validation statistics
     */
    public static class ValidationStats {
        private final long totalValidations;
        private final long blockedItems;
        private final long enchantmentViolations;
        private final long materialViolations;
        private final long nbtViolations;

        public ValidationStats(long totalValidations, long blockedItems,
                               long enchantmentViolations, long materialViolations, long nbtViolations) {
            this.totalValidations = totalValidations;
            this.blockedItems = blockedItems;
            this.enchantmentViolations = enchantmentViolations;
            this.materialViolations = materialViolations;
            this.nbtViolations = nbtViolations;
        }

        public long getTotalValidations() {
            return totalValidations;
        }

        public long getBlockedItems() {
            return blockedItems;
        }

        public long getEnchantmentViolations() {
            return enchantmentViolations;
        }

        public long getMaterialViolations() {
            return materialViolations;
        }

        public long getNbtViolations() {
            return nbtViolations;
        }

        /**
         * Fraction from 0 to 1, and 0 when nothing has been validated: 5 blocked out of 200 gives
         * 0.025.
         */
        public double getBlockRate() {
            return totalValidations > 0 ? (double) blockedItems / totalValidations : 0.0;
        }

        @Override
        public String toString() {
            // The rate is shown as a percentage with two decimals, so 0.025 prints as 2.50%.
            return String.format(
                    "ValidationStats{total=%d, blocked=%d (%.2f%%), enchant=%d, material=%d, nbt=%d}",
                    totalValidations, blockedItems, getBlockRate() * 100,
                    enchantmentViolations, materialViolations, nbtViolations
            );
        }
    }
}
