// Stand-in for the Bukkit API (not the real server): YAML files through SnakeYAML. Items are
// written as maps tagged "==: org.bukkit.inventory.ItemStack" (their meta in the stand-in's byte
// form, base64) and read back as ItemStacks, also inside lists.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM_TAG = "org.bukkit.inventory.ItemStack";
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new LoaderOptions()).load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        // Unlike Bukkit, the file's leading comment is not read back into options().header().
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> top)) throw new InvalidConfigurationException("Top level is not a map", null);
        top.forEach((k, v) -> set(String.valueOf(k), fromYaml(v)));
    }

    @Override
    public String saveToString() {
        Map<String, Object> out = toYaml(this);
        // Defaults merge only at the top level: a section present here replaces the defaults'
        // whole section, whereas Bukkit also fills in missing nested default keys.
        if (options.copyDefaults() && getDefaults() != null) {
            Map<String, Object> merged = toYaml(getDefaults());
            merged.putAll(out);
            out = merged;
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        return header + (out.isEmpty() ? "" : new Yaml(dump).dump(out));
    }

    private static Map<String, Object> toYaml(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) out.put(key, toYamlValue(section.get(key, null)));
        return out;
    }

    private static Object toYamlValue(Object value) {
        if (value instanceof ConfigurationSection s) return toYaml(s);
        if (value instanceof Object[] array) value = java.util.Arrays.asList(array);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toYamlValue(o));
            return out;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_TAG);
            out.put("type", item.getType().name());
            out.put("amount", item.getAmount());
            if (item.getDurability() != 0) out.put("damage", (int) item.getDurability());
            if (item.hasItemMeta()) {
                ItemStack metaOnly = new ItemStack(item.getType());
                metaOnly.setItemMeta(item.getItemMeta());
                out.put("meta", Base64.getEncoder().encodeToString(metaOnly.serializeAsBytes()));
            }
            return out;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> m && ITEM_TAG.equals(m.get("=="))) {
            ItemStack item = m.get("meta") != null
                    ? ItemStack.deserializeBytes(Base64.getDecoder().decode((String) m.get("meta")))
                    : new ItemStack(Material.valueOf((String) m.get("type")));
            item.setAmount(((Number) m.get("amount")).intValue());
            if (m.get("damage") instanceof Number d) item.setDurability(d.shortValue());
            return item;
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromYaml(o));
            return out;
        }
        return value;
    }
}
