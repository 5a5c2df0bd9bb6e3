/*
 * Converts Bukkit ItemStack arrays and single stacks to and from byte arrays. Arrays are always
 * written as a Bukkit object stream holding an int count and then each stack. Reading tries that
 * stream first and falls back to a format that begins with the MAGIC prefix, whose items are
 * compressed NBT read through reflection into server internals. The reflection helpers find
 * CraftItemStack from the running server's package and probe several method signatures, so the
 * same code can run on server versions that name these methods differently. Data that neither
 * format reads makes deserialize throw, and isValidData turns that into false.
 */
package com.bellerix.playervaultz.core.storage.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Utility class for serializing and deserializing item stacks.
 */
public class ItemSerializer {
    
    private static final Logger logger = Logger.getLogger(ItemSerializer.class.getName());
    /**
     * Marks data in the alternate format; isMagic compares the first MAGIC.length bytes against
     * it, and the reader starts just past them.
     */
    private static final byte[] MAGIC = new byte[] {80, 86, 90, 78, 66, 84, 49};
    
    /**
     * Serialize an array of ItemStacks to byte array.
     */
    public byte[] serialize(ItemStack[] items) {
        // Zero bytes here come back from deserialize as 45 empty slots, not as null.
        if (items == null) {
            return new byte[0];
        }
        
        // Always writes the Bukkit format; deserialize() also understands the PVZNBT1 format.
        return serializeUsingBukkit(items);
    }
    
    /**
     * Serialize using Bukkit's built-in serialization.
     */
    private byte[] serializeUsingBukkit(ItemStack[] items) {
        // The object stream is flushed and the buffer read inside the try, so the bytes are taken
        // before the streams close.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
            
            // Write array length
            oos.writeInt(items.length);
            
            // Write each item
            for (ItemStack item : items) {
                // Null slots are written as null objects, so each item keeps its slot index on the
                // round trip.
                oos.writeObject(item);
            }
            
            oos.flush();
            return bos.toByteArray();
            
        } catch (IOException e) {
            // An empty result on failure reads back through deserialize as 45 empty slots.
            logger.log(Level.SEVERE, "Failed to serialize ItemStack array (Bukkit)", e);
            return new byte[0];
        }
    }
    
    /**
     * Deserialize byte array to ItemStack array.
     * Automatically detects and handles both PVZNBT1 (NMS) and Bukkit serialization formats.
     */
    public ItemStack[] deserialize(byte[] data) {
        // Null or empty input reads as a fresh 45-slot inventory of nulls, not as an error.
        if (data == null || data.length == 0) {
            return new ItemStack[45]; // Return empty array with default size
        }
        
        // Try Bukkit deserialization first
        ItemStack[] viaBukkit = deserializeUsingBukkit(data);
        // A zero-length Bukkit result is not returned here, so that data still gets the MAGIC
        // check before falling through.
        if (viaBukkit != null && viaBukkit.length > 0) {
            return viaBukkit;
        }
        
        // Fall back to PVZNBT1 (NMS format) if Bukkit fails
        if (isMagic(data)) {
            // The stream starts after the prefix: an int count, then for each slot an int byte
            // length followed by that many compressed bytes. A length of zero or less means an
            // empty slot.
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, MAGIC.length, data.length - MAGIC.length))) {
                int length = dis.readInt();
                ItemStack[] items = new ItemStack[length];
                for (int i = 0; i < length; i++) {
                    int len = dis.readInt();
                    if (len <= 0) {
                        items[i] = null;
                    } else {
                        // readNBytes returns fewer bytes at the end of the data instead of
                        // throwing; a slot whose bytes cannot be decoded becomes null rather than
                        // failing the whole array.
                        byte[] comp = dis.readNBytes(len);
                        items[i] = deserializeItemFromNbtCompressed(comp);
                    }
                }
                return items;
            } catch (Throwable t) {
                // Catches Throwable so that a corrupt count, such as a negative array size, or
                // missing server classes fall through to the refusal below.
                logger.log(Level.FINE, "PVZNBT1 deserialization failed", t);
            }
        }
        
        // A stored zero-length array reads as 45 empty slots; data that neither format reads
        // is refused, so it is never taken for an empty vault
        if (viaBukkit == null) {
            // For example, bytes that are neither an object stream nor prefixed with MAGIC make
            // the Bukkit read return null and skip the MAGIC branch, so they end here.
            throw new IllegalArgumentException("Item data is in neither the Bukkit nor the PVZNBT1 format");
        }
        // Reached when the Bukkit read gave a zero count; serialize(new ItemStack[0]) produces
        // such data, and it comes back as 45 nulls.
        return new ItemStack[45];
    }
    
    /**
     * True only when data is at least MAGIC.length bytes long and starts with MAGIC byte for byte.
     */
    private boolean isMagic(byte[] data) {
        if (data.length < MAGIC.length) return false;
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) return false;
        }
        return true;
    }
    
    /**
     * Deserialize using Bukkit's built-in deserialization.
     */
    private ItemStack[] deserializeUsingBukkit(byte[] data) {
        // Data that is not a Bukkit object stream, such as MAGIC-prefixed data, fails here with an
        // IOException and yields null.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bis)) {
            
            // Read array length
            int length = ois.readInt();
            ItemStack[] items = new ItemStack[length];
            
            // Read each item
            for (int i = 0; i < length; i++) {
                Object obj = ois.readObject();
                // An object that is not an ItemStack leaves its slot null instead of failing the
                // read.
                if (obj instanceof ItemStack item) {
                    items[i] = item;
                }
            }
            
            return items;
            
        } catch (IOException | ClassNotFoundException e) {
            logger.log(Level.FINE, "Failed to deserialize ItemStack array (Bukkit)", e);
            return null;
        }
    }
    
    // ===== Helpers (reflection) =====
    private byte[] serializeItemToNbtCompressed(ItemStack item) {
        try {
            // asNMSCopy turns the Bukkit stack into the server's internal stack, whose class is
            // then searched for a save method.
            Object nms = getCraftMethod("asNMSCopy", ItemStack.class).invoke(null, item);
            Class<?> nmsItemCls = nms.getClass(); // net.minecraft.world.item.ItemStack
            Class<?> compoundCls = Class.forName("net.minecraft.nbt.CompoundTag");
            Object compound = compoundCls.getConstructor().newInstance();

            boolean saved = false;
            // save(CompoundTag)
            try {
                // The single-argument save(CompoundTag) is tried first; if it is missing, the
                // registry-provider form below is tried.
                Method save = nmsItemCls.getMethod("save", compoundCls);
                save.invoke(nms, compound);
                saved = true;
            } catch (NoSuchMethodException ignore) {}

            if (!saved) {
                // save(HolderLookup.Provider, CompoundTag)
                Object craftServer = Bukkit.getServer();
                // The registry provider comes from the internal server behind Bukkit.getServer().
                // The first save method whose first parameter accepts the provider and whose
                // second is assignable from CompoundTag is used.
                Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
                Object provider = minecraftServer.getClass().getMethod("registryAccess").invoke(minecraftServer);
                for (Method m : nmsItemCls.getMethods()) {
                    if (m.getName().equals("save")) {
                        Class<?>[] pts = m.getParameterTypes();
                        if (pts.length == 2 && pts[1].isAssignableFrom(compoundCls)) {
                            if (pts[0].isInstance(provider)) {
                                m.invoke(nms, provider, compound);
                                saved = true;
                                break;
                            }
                        }
                    }
                }
            }

            // No matching save signature yields null, as does any exception in the catch below.
            if (!saved) return null;

            // writeCompressed(CompoundTag, OutputStream)
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Class<?> nbtIoCls = Class.forName("net.minecraft.nbt.NbtIo");
            Method writeCompressed = nbtIoCls.getMethod("writeCompressed", compoundCls, OutputStream.class);
            // The compressed tag bytes are the per-item payload that the MAGIC-format reader
            // passes to deserializeItemFromNbtCompressed.
            writeCompressed.invoke(null, compound, bos);
            return bos.toByteArray();
        } catch (Throwable t) {
            logger.log(Level.FINE, "serializeItemToNbtCompressed failed", t);
            return null;
        }
    }

    /**
     * Reverses the writer: decompress into a CompoundTag, build an internal stack, then convert it
     * to a Bukkit stack. Any failure logs at FINE and gives null for that slot.
     */
    private ItemStack deserializeItemFromNbtCompressed(byte[] comp) {
        try {
            // readCompressed(InputStream) -> CompoundTag
            Class<?> nbtIoCls = Class.forName("net.minecraft.nbt.NbtIo");
            Object compound;
            try (ByteArrayInputStream bis = new ByteArrayInputStream(comp)) {
                Method readCompressed = nbtIoCls.getMethod("readCompressed", InputStream.class);
                compound = readCompressed.invoke(null, bis);
            }

            // ItemStack.of/parse -> net.minecraft.world.item.ItemStack
            Class<?> compoundCls = Class.forName("net.minecraft.nbt.CompoundTag");
            Class<?> nmsItemStackCls = Class.forName("net.minecraft.world.item.ItemStack");
            // Try parse(HolderLookup.Provider, CompoundTag), which may return Optional<ItemStack>
            Object nmsItem = null;
            // The provider-based parse is tried first; every error in this block is swallowed so
            // that the single-argument forms below still run.
            try {
                // Obtain provider from MinecraftServer.registryAccess()
                Object craftServer = Bukkit.getServer();
                Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
                Object provider = minecraftServer.getClass().getMethod("registryAccess").invoke(minecraftServer);
                // Find static parse(Provider, CompoundTag)
                for (Method m : nmsItemStackCls.getMethods()) {
                    if (m.getName().equals("parse")) {
                        Class<?>[] pts = m.getParameterTypes();
                        if (pts.length == 2 && pts[1].isAssignableFrom(compoundCls) && pts[0].isInstance(provider)) {
                            Object parsed = m.invoke(null, provider, compound);
                            // When parse returns an Optional, an empty one leaves nmsItem null,
                            // and the fallbacks below are tried.
                            if (parsed instanceof Optional<?> opt) {
                                nmsItem = opt.orElse(null);
                            } else {
                                nmsItem = parsed;
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable ignore) {}

            if (nmsItem == null) {
                // of(CompoundTag) or parse(CompoundTag)
                try {
                    // of(CompoundTag) is tried before parse(CompoundTag); if neither exists,
                    // NoSuchMethodException reaches the outer catch and null is returned.
                    Method of = nmsItemStackCls.getMethod("of", compoundCls);
                    nmsItem = of.invoke(null, compound);
                } catch (NoSuchMethodException e) {
                    Method parse = nmsItemStackCls.getMethod("parse", compoundCls);
                    nmsItem = parse.invoke(null, compound);
                }
            }

            // CraftItemStack.asBukkitCopy(nmsItem) -> org.bukkit.inventory.ItemStack
            Object bukkit = getCraftMethod("asBukkitCopy", nmsItemStackCls).invoke(null, nmsItem);
            return (ItemStack) bukkit;
        } catch (Throwable t) {
            logger.log(Level.FINE, "deserializeItemFromNbtCompressed failed", t);
            return null;
        }
    }

    private Method getCraftMethod(String name, Class<?>... params) throws Exception {
        // The CraftItemStack package is worked out from the running server class on each call
        // rather than written as a fixed name.
        String cbPkg = Bukkit.getServer().getClass().getPackage().getName();
        Class<?> craftCls = Class.forName(cbPkg + ".inventory.CraftItemStack");
        return craftCls.getMethod(name, params);
    }
    
    /**
     * Serialize a single ItemStack to byte array.
     */
    public byte[] serializeSingle(ItemStack item) {
        // Null maps to zero bytes, and deserializeSingle maps zero bytes back to null.
        if (item == null) {
            return new byte[0];
        }
        
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
            
            // No count comes before the object, unlike the array form written by serialize.
            oos.writeObject(item);
            oos.flush();
            return bos.toByteArray();
            
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to serialize single ItemStack", e);
            return new byte[0];
        }
    }
    
    /**
     * Deserialize byte array to single ItemStack.
     */
    public ItemStack deserializeSingle(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bis)) {
            
            Object obj = ois.readObject();
            // A stream holding something other than an ItemStack gives null, the same as a failed
            // read.
            return obj instanceof ItemStack item ? item : null;
            
        } catch (IOException | ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Failed to deserialize single ItemStack", e);
            return null;
        }
    }
    
    /**
     * Validate that a byte array contains valid serialized ItemStacks.
     */
    public boolean isValidData(byte[] data) {
        // deserialize throws for data that neither format reads.
        try {
            // Null or empty data counts as valid, because deserialize returns 45 empty slots for
            // it.
            ItemStack[] items = deserialize(data);
            return items != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Get the estimated size of serialized data in bytes.
     */
    public int getEstimatedSize(ItemStack[] items) {
        if (items == null) {
            return 0;
        }
        
        // Rough estimation: 4 bytes per item (for null check) + 
        // approximately 50 bytes per non-null item (conservative estimate)
        int estimatedSize = 4; // Array length
        
        // Example: [null, plain stone, enchanted sword with meta and 2 enchantments] gives 4 + 4 +
        // 50 + (50 + 100 + 40) = 248 bytes.
        for (ItemStack item : items) {
            // An air stack is counted like a null slot.
            if (item == null || item.getType().isAir()) {
                estimatedSize += 4; // Null marker
            } else {
                estimatedSize += 50; // Conservative estimate per item
                
                // Add extra for items with metadata
                if (item.hasItemMeta()) {
                    estimatedSize += 100; // Additional bytes for metadata
                }
                
                // Add extra for enchanted items
                if (item.getEnchantments().size() > 0) {
                    estimatedSize += item.getEnchantments().size() * 20;
                }
            }
        }
        
        return estimatedSize;
    }
}
