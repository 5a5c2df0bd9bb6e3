// Stand-in for the Bukkit API (not the real server): what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        this.yaml = (Map<String, Object>) new Yaml().load(in);
    }

    /**
     * A missing key gives the text "null" in this stub, whereas Bukkit rejects a plugin.yml
     * without a name, version or main when reading it.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getDescription() { return (String) yaml.get("description"); }
    public String getWebsite() { return (String) yaml.get("website"); }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        Object authors = yaml.get("authors");
        if (authors instanceof List<?> list) return (List<String>) list;
        return yaml.get("author") != null ? List.of(String.valueOf(yaml.get("author"))) : List.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands == null ? new LinkedHashMap<>() : (Map<String, Map<String, Object>>) commands;
    }

    public String getFullName() { return getName() + " v" + getVersion(); }
}
