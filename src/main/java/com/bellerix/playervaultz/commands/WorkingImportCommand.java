/*
 * Imports vault contents from YAML files in the plugin's import/playervaultsx data folder into
 * this plugin's vault storage. onCommand dispatches on the first argument. The import branch
 * checks the folder, then walks every .yml file on a background thread, taking the player UUID
 * from the file name. processVaultFile reads each vaultN key in numeric order and has
 * deserializePlayerVaultsXInventory Base64-decode it and split it into length-prefixed item blobs,
 * each decoded by the Paper byte deserializer or a reflective NBT route. It writes at most 45
 * slots per vault through saveImportedVaultAsync, carrying extra slots forward to the next vault
 * number, while progress and totals reach the sender through tasks scheduled on the main server
 * thread.
 */
package com.bellerix.playervaultz.commands;

import com.bellerix.playervaultz.PlayerVaultZ;
import com.bellerix.playervaultz.core.storage.StorageManager;
import com.bellerix.playervaultz.core.vault.VaultManager;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.bellerix.playervaultz.permissions.PermissionManager;
import com.bellerix.playervaultz.util.DebugUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Import command with proper Base64/NBT handling
 */
public class WorkingImportCommand implements CommandExecutor {
    
    /**
     * Used only by saveImportedVaultAsync, to evict cached vault entries and to load or create the
     * target vault.
     */
    private final VaultManager vaultManager;
    private final PermissionManager permissionManager;
    /**
     * Persists each vault after its first page has been filled with imported slots.
     */
    private final StorageManager storageManager;
    /**
     * Receives per-file, per-vault and per-item progress: most detail goes to info, and the
     * reflective fallback attempts go to fine.
     */
    private final Logger logger;
    /**
     * Supplies the data folder that holds the import directory, the debug-mode flag, and the owner
     * for tasks scheduled back onto the main thread.
     */
    private final PlayerVaultZ plugin;
    
    public WorkingImportCommand(VaultManager vaultManager, PermissionManager permissionManager, 
                              StorageManager storageManager, Logger logger, PlayerVaultZ plugin) {
        this.vaultManager = vaultManager;
        this.permissionManager = permissionManager;
        this.storageManager = storageManager;
        this.logger = logger;
        this.plugin = plugin;
    }
    
    /**
     * Always returns true, so the server never prints the command's usage text itself. No
     * arguments and help both show the help text, and an unknown first argument gets an error line
     * followed by the help text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lower-casing lets PVX, Pvx and pvx all reach the same branch.
        String subCommand = args[0].toLowerCase();
        
        return switch (subCommand) {
            case "playervaultsx", "pvx" -> handlePlayerVaultsXImport(sender, args);
            case "help" -> {
                showHelp(sender);
                yield true;
            }
            default -> {
                sender.sendMessage(Component.text("Unknown import type: " + subCommand).color(NamedTextColor.RED));
                showHelp(sender);
                yield true;
            }
        };
    }
    
    /**
     * Import with proper Base64 and NBT handling
     */
    private boolean handlePlayerVaultsXImport(CommandSender sender, String[] args) {
        File importFolder = new File(plugin.getDataFolder(), "import/playervaultsx");
        
        // On first use the fixed folder is only created, and the command stops so that files can
        // be placed there before a second run.
        if (!importFolder.exists()) {
            importFolder.mkdirs();
            sender.sendMessage(Component.text("Created import directory at: " + importFolder.getAbsolutePath()).color(NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("Please place PlayerVaultsX vault files there and run this command again.").color(NamedTextColor.YELLOW));
            return true;
        }
        
        if (!importFolder.isDirectory()) {
            sender.sendMessage(Component.text("Import path exists but is not a directory: " + importFolder.getAbsolutePath()).color(NamedTextColor.RED));
            return true;
        }
        
        // Count vault files
        File[] vaultFiles = importFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null when the directory cannot be read, and that case is reported the
        // same way as finding no .yml files.
        if (vaultFiles == null || vaultFiles.length == 0) {
            sender.sendMessage(Component.text("No vault files found in: " + importFolder.getAbsolutePath()).color(NamedTextColor.RED));
            return true;
        }
        
        sender.sendMessage(Component.text("Starting WORKING import of " + vaultFiles.length + " PlayerVaultsX files...").color(NamedTextColor.GREEN));
        sender.sendMessage(Component.text("Fixed Base64 processing and NBT conversion!").color(NamedTextColor.AQUA));
        
        // Process in background
        CompletableFuture.runAsync(() -> {
            // Counters are atomics because the scheduled progress lambdas read successful and
            // failed on the main thread while this loop keeps updating them.
            AtomicInteger processed = new AtomicInteger(0);
            AtomicInteger successful = new AtomicInteger(0);
            AtomicInteger failed = new AtomicInteger(0);
            AtomicInteger totalItems = new AtomicInteger(0);
            
            // Files run one after another, and each vault save inside a file is joined, so this
            // background thread waits for storage before moving to the next vault or file.
            for (File vaultFile : vaultFiles) {
                try {
                    // Extract UUID from filename
                    String fileName = vaultFile.getName();
                    // Whatever is left after removing .yml must parse as a UUID; a file named
                    // notes.yml gives notes, is logged and counted as failed, and never reaches
                    // processVaultFile.
                    String uuidStr = fileName.replace(".yml", "");
                    UUID playerUUID;
                    
                    try {
                        playerUUID = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException e) {
                        logger.warning("Skipping file with invalid UUID format: " + fileName);
                        failed.incrementAndGet();
                        continue;
                    }
                    
                    // Process vault file
                    int itemsImported = processVaultFile(vaultFile, playerUUID);
                    
                    // processVaultFile returns the number of non-air items handed to saves, 0 when
                    // nothing was found, and -1 only when the whole file failed. An empty file is
                    // therefore counted neither as successful nor as failed.
                    if (itemsImported > 0) {
                        successful.incrementAndGet();
                        totalItems.addAndGet(itemsImported);
                        logger.info("Successfully imported " + itemsImported + " items with working method from " + fileName);
                    } else if (itemsImported == 0) {
                        logger.info("File " + fileName + " processed but contained no items");
                    } else {
                        failed.incrementAndGet();
                    }
                    
                    // Progress is sent on every tenth processed file and on the one that equals
                    // the file count; with 25 files, messages go out at 10, 20 and 25.
                    int currentProgress = processed.incrementAndGet();
                    if (currentProgress % 10 == 0 || currentProgress == vaultFiles.length) {
                        // Values are copied into finals for the lambda: items is a snapshot taken
                        // now, while successful and failed are read only when the task runs.
                        final int progress = currentProgress;
                        final int total = vaultFiles.length;
                        final int items = totalItems.get();
                        // Sender messages go through a main-thread task instead of being sent
                        // directly from this pool thread.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            sender.sendMessage(Component.text("Progress: " + progress + "/" + total + 
                                " (" + successful.get() + " successful, " + failed.get() + " failed, " + items + " items)")
                                .color(NamedTextColor.YELLOW));
                        });
                    }
                    
                } catch (Exception e) {
                    // An unexpected exception for one file is logged and counted as failed and
                    // processed, and the loop carries on with the next file.
                    logger.log(Level.SEVERE, "Error processing vault file " + vaultFile.getName(), e);
                    failed.incrementAndGet();
                    processed.incrementAndGet();
                }
            }
            
            // Final results
            Bukkit.getScheduler().runTask(plugin, () -> {
                // This task is scheduled only after the loop ends, so it reports the final values
                // of every counter.
                sender.sendMessage(Component.text("=== Working Import Complete ===").color(NamedTextColor.GREEN));
                sender.sendMessage(Component.text("Processed: " + processed.get() + " files").color(NamedTextColor.WHITE));
                sender.sendMessage(Component.text("Successful: " + successful.get()).color(NamedTextColor.GREEN));
                sender.sendMessage(Component.text("Failed: " + failed.get()).color(NamedTextColor.RED));
                sender.sendMessage(Component.text("Total items imported: " + totalItems.get()).color(NamedTextColor.AQUA));
            });
            
        }).exceptionally(throwable -> {
            // Reached only when the async body throws outside the per-file try, for example from
            // the final scheduler call; the failure text is again delivered from a main-thread
            // task.
            logger.log(Level.SEVERE, "Import process failed", throwable);
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(Component.text("Import failed: " + throwable.getMessage()).color(NamedTextColor.RED));
            });
            return null;
        });
        
        // Returns at once; results reach the sender later through scheduled messages.
        return true;
    }
    
    /**
     * Process a single vault file
     */
    private int processVaultFile(File vaultFile, UUID playerUUID) {
        // Sum of the non-air slots passed to saves, including carried-over overflow; the caller
        // uses it to decide whether the file succeeded.
        int totalItemsImported = 0;
        
        try {
            // Bukkit's loadConfiguration logs a bad file and returns an empty configuration
            // instead of throwing, so an unreadable file ends with no keys and a result of 0.
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(vaultFile);
            // Only root-level keys are read, and each vault is expected as a string value directly
            // under the root.
            Set<String> vaultKeys = yaml.getKeys(false);
            
            // Sort vault keys numerically to process them in order
            List<String> sortedVaultKeys = new ArrayList<>();
            for (String key : vaultKeys) {
                if (key.startsWith("vault")) {
                    sortedVaultKeys.add(key);
                }
            }
            // Numeric order puts vault2 before vault10 and lets overflow queued for vault N+1 be
            // merged when that key is reached. A key such as vaultA makes parseInt throw here,
            // outside the per-vault catch, so the whole file returns -1.
            sortedVaultKeys.sort((a, b) -> {
                int numA = Integer.parseInt(a.substring(5));
                int numB = Integer.parseInt(b.substring(5));
                return Integer.compare(numA, numB);
            });
            
            logger.info("Processing file " + vaultFile.getName() + " with keys: " + vaultKeys);

            // Pending overflow buffer: targetVaultNumber -> items (>45) awaiting carry into subsequent vaults
            Map<Integer, List<ItemStack>> pendingOverflow = new HashMap<>();

            // Pending overflow for a vault number is merged only when that exact number comes up
            // later in this loop; anything left over is handled by the loop after this one.
            for (String vaultKey : sortedVaultKeys) {
                if (vaultKey.startsWith("vault")) { // e.g., vault1, vault2, ...
                    try {
                        int vaultNumber = Integer.parseInt(vaultKey.substring(5)); // Remove "vault" prefix

                        // A missing or blank value skips the vault, and any overflow already
                        // waiting for this number stays buffered and is saved after the loop.
                        String encodedData = yaml.getString(vaultKey);
                        if (encodedData == null || encodedData.trim().isEmpty()) {
                            logger.info("Vault " + vaultKey + " is empty, skipping");
                            continue;
                        }

                        logger.info("Processing " + vaultKey + " (vault " + vaultNumber + ") - data length: " + encodedData.length());

                        // Deserialize inventory (might exceed 45)
                        ItemStack[] items = deserializePlayerVaultsXInventory(encodedData, vaultFile.getName(), vaultKey);

                        // Null means the data could not be decoded at all. A vault that decodes
                        // but holds nothing instead yields an array and is caught by the no-items
                        // check below.
                        if (items == null) {
                            logger.warning("Failed to deserialize vault " + vaultNumber + " for player " + playerUUID);
                            continue; // move to next vault; fatal decode error
                        }

                        // Split into top 45 (one physical page) and overflow beyond slot 45
                        ItemStack[] topArea = new ItemStack[45];
                        // Slots 0 to 44 keep their positions in topArea, so empty gaps stay empty;
                        // null and AIR entries are not copied or counted.
                        int topCount = 0;
                        int maxTopIndex = Math.min(45, items.length);
                        for (int i = 0; i < maxTopIndex; i++) {
                            ItemStack it = items[i];
                            if (it != null && it.getType() != Material.AIR) {
                                topArea[i] = it;
                                topCount++;
                            }
                        }
                        // The decoded array can be longer than 45, because the decoder reads until
                        // the data ends. Entries past index 44 are collected in order with their
                        // gaps dropped.
                        List<ItemStack> overflow = new ArrayList<>();
                        for (int i = 45; i < items.length; i++) {
                            ItemStack it = items[i];
                            if (it != null && it.getType() != Material.AIR) {
                                overflow.add(it);
                            }
                        }

                        // A vault with nothing of its own is skipped before carried-in overflow is
                        // merged, so that overflow stays pending for the final loop.
                        if (topCount == 0 && overflow.isEmpty()) {
                            logger.info("Vault " + vaultKey + " has no items, skipping");
                            continue;
                        }

                        logger.info("Vault " + vaultKey + " import: top(0-44)=" + topCount + ", overflow(45+)=" + overflow.size());

                        // Debug-only preview that logs one sample item, preferring the first
                        // filled top slot over the first overflow item.
                        if (plugin.isDebugMode()) {
                            ItemStack preview = null;
                            // find first non-null item in top area for preview
                            for (ItemStack t : topArea) { if (t != null && t.getType() != Material.AIR) { preview = t; break; } }
                            if (preview == null && !overflow.isEmpty()) preview = overflow.get(0);
                            if (preview != null) {
                                DebugUtil.logItem(logger, plugin, "[WORKING] Preview item before save (" + vaultFile.getName() + ":" + vaultKey + ")", preview);
                            }
                        }

                        int currentVaultNumber = vaultNumber;

                        // Merge any carried-over overflow from previous vaults into this vault's top area
                        List<ItemStack> carryIn = pendingOverflow.remove(currentVaultNumber);
                        // Carried items fill free top slots in index order. For example, vault1
                        // with 50 items queues 5 for vault2; if vault2 holds 43 items, two fill
                        // its free slots and the other 3 move on to vault3.
                        if (carryIn != null && !carryIn.isEmpty()) {
                            int filled = 0;
                            for (int i = 0; i < topArea.length && !carryIn.isEmpty(); i++) {
                                if (topArea[i] == null || topArea[i].getType() == Material.AIR) {
                                    topArea[i] = carryIn.remove(0);
                                    filled++;
                                }
                            }
                            logger.info("Merged " + filled + " carried-over overflow items into vault " + currentVaultNumber + " top area");
                            topCount += filled;
                            // If some overflow still remains, re-buffer to next vault
                            if (!carryIn.isEmpty()) {
                                // computeIfAbsent appends to any list already waiting for the next
                                // vault, so this remainder stays ahead of the vault's own overflow
                                // queued further down.
                                pendingOverflow.computeIfAbsent(currentVaultNumber + 1, k -> new ArrayList<>()).addAll(carryIn);
                                logger.info("Carried remainder " + carryIn.size() + " items to pending overflow for vault " + (currentVaultNumber + 1));
                            }
                        }

                        // Save top area content to current vault page 1
                        logger.info("Saving top-area (" + topCount + ") to vault " + currentVaultNumber);
                        // Joining makes the saves for one player run strictly in vault order on
                        // this thread. Save errors come back as false rather than as exceptions,
                        // so this join does not throw for them.
                        saveImportedVaultAsync(playerUUID, currentVaultNumber, topArea).join();
                        // The vault's own top-area items and the carried-in items merged above are
                        // counted once the save has finished.
                        totalItemsImported += topCount;

                        // Queue overflow to next vault
                        if (!overflow.isEmpty()) {
                            // This vault's slots past index 44 are queued for the next vault
                            // number, after any carried remainder added above.
                            pendingOverflow.computeIfAbsent(currentVaultNumber + 1, k -> new ArrayList<>()).addAll(overflow);
                            logger.info("Queued overflow (" + overflow.size() + ") from vault " + currentVaultNumber + " to vault " + (currentVaultNumber + 1));
                        }

                    } catch (NumberFormatException e) {
                        // Both catches apply to a single vault, so the remaining vaults in the
                        // file still run.
                        logger.warning("Invalid vault key format: " + vaultKey);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error processing vault " + vaultKey, e);
                        // Continue with other vaults
                    }
                }
            }

            // Any overflow still pending has no later vault in the file to merge into; save it directly
            while (!pendingOverflow.isEmpty()) {
                // get lowest target vault number
                int targetVault = pendingOverflow.keySet().stream().mapToInt(Integer::intValue).min().orElse(-1);
                // The map is non-empty inside this loop, so min always finds a key and -1 acts
                // only as a guard.
                if (targetVault == -1) break;
                // The entry is removed before saving so that the outer loop does not see it again;
                // any remainder is re-added under a higher vault number.
                List<ItemStack> list = pendingOverflow.remove(targetVault);
                if (list == null || list.isEmpty()) continue;
                // Leftovers are written in chunks of up to 45 starting at slot 0 of the target
                // vault. For example, 50 items waiting for vault 3 save 45 to vault 3 and re-queue
                // 5 for vault 4, which the outer loop then saves.
                int idx = 0;
                while (idx < list.size()) {
                    ItemStack[] chunk = new ItemStack[45];
                    int count = 0;
                    while (count < 45 && idx < list.size()) chunk[count++] = list.get(idx++);
                    logger.info("Saving pending overflow chunk (" + count + ") to vault " + targetVault);
                    saveImportedVaultAsync(playerUUID, targetVault, chunk).join();
                    totalItemsImported += count;
                    // If still remaining, re-add to pendingOverflow at next slot (and continue while loop if multiple overflow pages like 90+)
                    if (idx < list.size()) {
                        List<ItemStack> remainder = new ArrayList<>(list.subList(idx, list.size()));
                        pendingOverflow.computeIfAbsent(targetVault + 1, k -> new ArrayList<>()).addAll(remainder);
                        // Clear current list to exit inner loop naturally
                        list = Collections.emptyList();
                    }
                    targetVault += 1; // prepare for potential additional overflow pages
                }
            }

            if (totalItemsImported > 0) {
                logger.info("Successfully imported " + totalItemsImported + " items from " + vaultFile.getName());
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error processing vault file " + vaultFile.getName(), e);
            // -1 is reserved for failures outside the per-vault catches, such as a key that breaks
            // the numeric sort.
            return -1; // Indicate fatal failure
        }
        
        return totalItemsImported;
    }
    
    /**
     * Deserialization with proper Base64 and NBT handling
     */
    private ItemStack[] deserializePlayerVaultsXInventory(String encodedData, String fileName, String vaultKey) {
        // Blank input yields an empty 45-slot array instead of null, which the caller treats as a
        // vault with no items.
        if (encodedData == null || encodedData.trim().isEmpty()) {
            logger.info("Empty data for " + fileName + ":" + vaultKey);
            return new ItemStack[45];
        }
        
        logger.info("Deserializing " + fileName + ":" + vaultKey + " - length: " + encodedData.length());
        
        // Any unexpected exception from here on is logged with the file and key and returns null,
        // which the caller treats as an undecodable vault.
        try {
            // Step 1: Clean the Base64 data (remove newlines and extra whitespace)
            String cleanData = encodedData.replaceAll("\\s+", ""); // Remove ALL whitespace including newlines
            if (cleanData.isEmpty()) {
                logger.info("Data is empty after cleaning");
                return new ItemStack[45];
            }
            
            logger.info("Cleaned data length: " + cleanData.length());
            
            // Step 2: Base64 decode
            byte[] data;
            try {
                // The basic decoder rejects any character outside the Base64 alphabet, including
                // line breaks, which is why whitespace is stripped first; invalid input returns
                // null.
                data = Base64.getDecoder().decode(cleanData);
                logger.info("Base64 decoded " + data.length + " bytes successfully");
            } catch (IllegalArgumentException e) {
                logger.warning("Base64 decode failed: " + e.getMessage());
                return null;
            }
            
            // Step 3: Try CardboardBox deserialization
            ItemStack[] cardboard = tryDeserializeCardboardBlocks(data);
            // A null from the block reader means the size header or the stream could not be read,
            // and no other decoding route exists, so null is passed up.
            if (cardboard != null) {
                logger.info("Deserialized using working CardboardBox (" + countNonNull(cardboard) + " items)");
                return cardboard;
            }
            
            // Block format could not be read
            return null;
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Deserialization error for " + fileName + ":" + vaultKey, e);
            return null;
        }
    }
    
    /**
     * PlayerVaultsX format deserialization with Modern Paper compatibility
     */
    private ItemStack[] tryDeserializeCardboardBlocks(byte[] data) {
        // PlayerVaultsX format: [inventorySize(4 bytes)][item1Length(4 bytes)][item1Data][item2Length][item2Data]...
        // We need to use Java DataInputStream to properly handle the format
        
        if (data.length < 4) {
            // Fewer than four bytes cannot hold the inventory size header.
            return null;
        }
        
        try {
            // Use Java DataInputStream for proper big-endian reading
            try (java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
                 java.io.DataInputStream dis = new java.io.DataInputStream(bis)) {
                
                // Read inventory size
                int inventorySize = dis.readInt(); // This handles big-endian automatically
                logger.info("PlayerVaultsX format: inventorySize=" + inventorySize);
                
                // The header must give 9 to 54 slots, but it only validates the data; the item
                // loop below does not stop at this count.
                if (inventorySize < 9 || inventorySize > 54) {
                    logger.warning("Invalid inventory size: " + inventorySize);
                    return null;
                }
                
                // Items are appended in stream order, so a list index matches a slot index as long
                // as every blob produces an entry.
                List<ItemStack> items = new ArrayList<>();
                int itemIndex = 0;
                
                // Read items until we run out of data
                while (dis.available() > 0) {
                    try {
                        // Each item is a 4-byte big-endian length followed by that many bytes; for
                        // example, a length of 5 is followed by five bytes that form one item.
                        int itemLength = dis.readInt(); // Read item length (big-endian handled automatically)
                        
                        logger.info("Item " + itemIndex + " length: " + itemLength + " bytes");
                        
                        // Validate item length
                        if (itemLength < 0 || itemLength > 1000000) { // Sanity check
                            // A negative length or one over 1,000,000 ends reading, and the items
                            // already read are still returned.
                            logger.warning("Invalid item length: " + itemLength);
                            break;
                        }
                        
                        // Read item data
                        byte[] itemData = new byte[itemLength];
                        // readFully throws EOFException when the stream ends early; the catch
                        // below then stops the loop and keeps the items read so far.
                        dis.readFully(itemData);
                        
                        // Modern Paper deserialization for each item
                        ItemStack item = tryDeserializeModernPaper(itemData, itemIndex);
                        if (item != null) {
                            items.add(item);
                            logger.info("Successfully deserialized item " + itemIndex + ": " + item.getType() + 
                                (item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? 
                                    " (\"" + item.getItemMeta().getDisplayName() + "\")" : ""));
                        } else {
                            logger.warning("Failed to deserialize item " + itemIndex);
                            // An undecodable blob becomes an AIR placeholder so that later items
                            // keep their slot indexes.
                            items.add(new ItemStack(Material.AIR)); // Preserve slot structure
                        }
                        
                        itemIndex++;
                        
                    } catch (Exception e) {
                        // A read error ends the loop instead of the whole decode, so a truncated
                        // tail still returns the earlier items.
                        logger.warning("Error reading item " + itemIndex + ": " + e.getMessage());
                        break;
                    }
                }
                
                // Return as array - preserve original structure 
                logger.info("Total items deserialized: " + items.size() + " non-null items: " + 
                    items.stream().filter(i -> i != null && i.getType() != Material.AIR).mapToInt(i -> 1).sum());
                // The array may be shorter or longer than the header size; the caller splits it at
                // index 45.
                return items.toArray(new ItemStack[0]);
                
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "PlayerVaultsX deserialization failed", e);
            return null;
        }
    }
    
    /**
     * Try Modern Paper ItemStack deserialization
     */
    private ItemStack tryDeserializeModernPaper(byte[] itemData, int itemIndex) {
        // Check for empty marker (0x00)
        if (itemData.length == 1 && itemData[0] == 0) {
            // A single zero byte yields AIR without any deserialization attempt.
            return new ItemStack(Material.AIR);
        }
        
        try {
            // Try Modern Paper deserialization method
            Method deserializeBytesMethod = ItemStack.class.getDeclaredMethod("deserializeBytes", byte[].class);
            // Called by reflection with a null receiver, which works only for a static method. If
            // the method is missing, or the call throws, the catch below sends the bytes on to the
            // NBT route.
            ItemStack result = (ItemStack) deserializeBytesMethod.invoke(null, (Object) itemData);
            
            if (result != null) {
                logger.fine("Modern Paper deserialization successful for item " + itemIndex);
                return result;
            }
        } catch (Exception e) {
            // Any failure here, including an exception thrown inside the deserializer itself,
            // falls through to the NBT conversion.
            logger.fine("Modern Paper deserialization not available or failed for item " + itemIndex + ": " + e.getMessage());
        }
        
        // Fallback: Try the old NBT conversion method
        return tryConvertNBTToItemStack(itemData, itemIndex);
    }
    
    /**
     * NBT conversion with detailed debugging
     */
    private ItemStack tryConvertNBTToItemStack(byte[] nbtBytes, int blockIndex) {
        try {
            // Get package info
            String cbPkg = Bukkit.getServer().getClass().getPackage().getName();
            
            logger.fine("Converting NBT block " + blockIndex + " (" + nbtBytes.length + " bytes)");
            
            // Step 1: Read NBT to CompoundTag
            Class<?> nbtIoCls = Class.forName("net.minecraft.nbt.NbtIo");
            // Server-internal classes are resolved by name at run time; a missing class or method
            // throws and ends in the catch, which returns null.
            Class<?> accounterCls = Class.forName("net.minecraft.nbt.NbtAccounter");
            
            // Create accounter
            Object accounter;
            // Uses whichever of the two no-argument factory methods exists, preferring
            // unlimitedHeap; the result is passed to the NBT read.
            try {
                Method unlimitedMethod = accounterCls.getMethod("unlimitedHeap");
                accounter = unlimitedMethod.invoke(null);
            } catch (NoSuchMethodException e) {
                Method unlimitedMethod = accounterCls.getMethod("unlimited");
                accounter = unlimitedMethod.invoke(null);
            }
            
            // Read NBT
            Object compound;
            try (java.io.DataInputStream din = new java.io.DataInputStream(new java.io.ByteArrayInputStream(nbtBytes))) {
                Method readMethod = nbtIoCls.getMethod("read", java.io.DataInput.class, accounterCls);
                compound = readMethod.invoke(null, din, accounter);
            }
            
            // A null compound ends conversion here.
            if (compound == null) {
                logger.warning("NBT compound is null for block " + blockIndex);
                return null;
            }
            
            logger.fine("Successfully read NBT compound for block " + blockIndex);
            
            // Step 2: Convert CompoundTag to NMS ItemStack
            Class<?> compoundCls = Class.forName("net.minecraft.nbt.CompoundTag");
            Class<?> nmsItemStackCls = Class.forName("net.minecraft.world.item.ItemStack");
            
            // Try to create NMS ItemStack from compound
            Object nmsItem = createNMSItemStack(compound, compoundCls, nmsItemStackCls, blockIndex);
            // createNMSItemStack tries its strategies in turn and returns null when none produces
            // an item.
            if (nmsItem == null) {
                logger.warning("NMS ItemStack creation failed for block " + blockIndex);
                return null;
            }
            
            logger.fine("Successfully created NMS ItemStack for block " + blockIndex);
            
            // Step 3: Convert NMS ItemStack to Bukkit ItemStack
            Class<?> craftItemStackCls = Class.forName(cbPkg + ".inventory.CraftItemStack");
            // CraftItemStack is looked up in the package of the running server class, read into
            // cbPkg at the start; asBukkitCopy turns the internal item into a Bukkit ItemStack.
            Method asBukkitCopy = craftItemStackCls.getMethod("asBukkitCopy", nmsItemStackCls);
            ItemStack result = (ItemStack) asBukkitCopy.invoke(null, nmsItem);
            
            if (result != null) {
                logger.info("Successfully converted block " + blockIndex + " to Bukkit ItemStack: " + 
                    result.getType() + (result.hasItemMeta() && result.getItemMeta().hasDisplayName() ? 
                        " (\"" + result.getItemMeta().getDisplayName() + "\")" : ""));
            }
            
            // May still be null if asBukkitCopy returned null; the caller then stores an AIR
            // placeholder for the slot.
            return result;
            
        } catch (Exception e) {
            logger.warning("NBT conversion failed for block " + blockIndex + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Create NMS ItemStack from CompoundTag using multiple methods
     */
    private Object createNMSItemStack(Object compound, Class<?> compoundCls, Class<?> nmsItemStackCls, int blockIndex) {
        
        // Method 1: Try ItemStack.parse with a registry lookup
        try {
            // Need to get holder lookup
            Object craftServer = Bukkit.getServer();
            // The Bukkit server object must expose a public getServer() that returns the internal
            // server, whose registry access the two-argument parse needs.
            Method getServerMethod = craftServer.getClass().getMethod("getServer");
            Object minecraftServer = getServerMethod.invoke(craftServer);
            
            Method registryAccessMethod;
            Object registryAccess;
            try {
                // registryAccess is tried first, then getRegistryManager; if neither exists, the
                // exception skips to the next strategy.
                registryAccessMethod = minecraftServer.getClass().getMethod("registryAccess");
                registryAccess = registryAccessMethod.invoke(minecraftServer);
            } catch (NoSuchMethodException e) {
                registryAccessMethod = minecraftServer.getClass().getMethod("getRegistryManager");
                registryAccess = registryAccessMethod.invoke(minecraftServer);
            }
            
            // Try parse method
            for (Method m : nmsItemStackCls.getMethods()) {
                // Scans public methods named parse for one with two parameters whose second
                // accepts the compound. It calls each match with the registry access and the
                // compound and returns the first non-null result.
                if (m.getName().equals("parse")) {
                    Class<?>[] paramTypes = m.getParameterTypes();
                    if (paramTypes.length == 2 && paramTypes[1].isAssignableFrom(compoundCls)) {
                        Object result = m.invoke(null, registryAccess, compound);
                        if (result != null) {
                            // Handle Optional return type
                            if (result instanceof java.util.Optional<?> opt) {
                                // An Optional result is unwrapped; an empty one returns null right
                                // away, without trying the later strategies.
                                return opt.orElse(null);
                            }
                            return result;
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            logger.fine("Modern parse failed for block " + blockIndex + ": " + e.getMessage());
        }
        
        // Method 2: Try ItemStack.of (legacy)
        try {
            // Single-argument factory that takes only the compound; it is reached when the parse
            // strategy threw or found no usable method.
            Method ofMethod = nmsItemStackCls.getMethod("of", compoundCls);
            return ofMethod.invoke(null, compound);
        } catch (Exception e) {
            logger.fine("ItemStack.of failed for block " + blockIndex + ": " + e.getMessage());
        }
        
        // Method 3: Try obfuscated ItemStack.a
        try {
            Method aMethod = nmsItemStackCls.getMethod("a", compoundCls);
            return aMethod.invoke(null, compound);
        } catch (Exception e) {
            logger.fine("ItemStack.a failed for block " + blockIndex + ": " + e.getMessage());
        }
        
        // Null here tells the caller that no strategy produced an item.
        return null;
    }
    
    /**
     * Treats null and AIR alike; used only for the log line after block decoding.
     */
    private int countNonNull(ItemStack[] items) {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && item.getType() != Material.AIR) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Save imported vault data to player's vault storage
     */
    private CompletableFuture<Boolean> saveImportedVaultAsync(UUID playerUUID, int vaultNumber, ItemStack[] originalItems) {
        // Normalize to a 45-slot single page (defensive copy)
        ItemStack[] pageContents = new ItemStack[45];
        // Keeps at most the first 45 entries and pads shorter input with nulls, so the page always
        // receives exactly 45 slots.
        int copyLength = Math.min(originalItems.length, 45);
        if (copyLength > 0) {
            System.arraycopy(originalItems, 0, pageContents, 0, copyLength);
        }

        // The cache key has the form uuid:vaultNumber. It is evicted before loading and again
        // after a successful save.
        String vaultKey = playerUUID.toString() + ":" + vaultNumber;
        vaultManager.clearVaultFromCache(vaultKey);

        // The future completes with true only when the vault loads and storage reports success. A
        // null vault, an exception while preparing the page, and async errors all complete with
        // false.
        return vaultManager.getOrCreateVault(playerUUID, vaultNumber).thenCompose(vault -> {
            if (vault == null) {
                logger.severe("Failed to create/load vault " + vaultNumber + " for player " + playerUUID);
                return CompletableFuture.completedFuture(false);
            }
            try {
                // Imported contents go to page 1
                VaultPage page = vault.getOrCreatePage(1);
                page.updateFromInventory(pageContents);
                // Metadata is stamped with the current time and flagged as modified before
                // saveVault is called.
                vault.getMetadata().setLastModified(java.time.Instant.now());
                vault.getMetadata().markAsModified();

                return storageManager.saveVault(vault).thenApply(success -> {
                    if (success) {
                        vaultManager.clearVaultFromCache(vaultKey);
                        int savedCount = 0;
                        // savedCount comes from the normalized copy, so it includes carried-in
                        // overflow merged into the page.
                        for (ItemStack it : pageContents) { if (it != null && it.getType() != Material.AIR) savedCount++; }
                        logger.info("Saved vault " + vaultNumber + " for player " + playerUUID + " (" + savedCount + " items)");
                        if (plugin.isDebugMode()) {
                            // Debug only: reads slot 0 of page 1 back from the in-memory vault
                            // after the save and logs it.
                            ItemStack[] confirm = vault.getPage(1).getItems();
                            if (confirm.length > 0) {
                                DebugUtil.logItem(logger, plugin, "[WORKING-SAVE] First slot post-save (" + playerUUID + ":" + vaultNumber + ")", confirm[0]);
                            }
                        }
                    } else {
                        logger.severe("Failed to save vault " + vaultNumber + " for player " + playerUUID);
                    }
                    return success;
                });
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error preparing vault " + vaultNumber + " for player " + playerUUID, e);
                return CompletableFuture.completedFuture(false);
            }
        }).exceptionally(ex -> {
            // Covers failures from loading and from saveVault's future alike, turning them into
            // false, so callers that join never receive an exception from this method.
            logger.log(Level.SEVERE, "Async error saving vault " + vaultNumber + " for player " + playerUUID, ex);
            return false;
        });
    }

    /**
     * Shared by the no-argument, help and unknown-subcommand branches of onCommand; it only sends
     * fixed lines.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== PlayerVaultZ Working Import Commands ===").color(NamedTextColor.AQUA));
        sender.sendMessage(Component.text("/pvimport playervaultsx [folder] - Working import from PlayerVaultsX").color(NamedTextColor.WHITE));
        sender.sendMessage(Component.text("  Default folder: newvaults").color(NamedTextColor.GRAY));
        sender.sendMessage(Component.text("This version fixes Base64 newline issues and NBT conversion!").color(NamedTextColor.GREEN));
    }
}
