// Stand-in for the Bukkit plug-in manager (not the real server): loads plug-in jars (or class
// folders), enables and disables them, registers commands, permissions and event handlers, and
// calls events by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {}

    public PluginManager(Server server) { this.server = server; }

    /** Reads plugin.yml from the jar or class folder, creates the main class and registers its commands. */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        // The plugin.yml depend list is not read, so a plug-in loads even when its dependencies
        // are absent, whereas Bukkit refuses to load such a plug-in.
        PluginClassLoader loader = new PluginClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + file);
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        File dataFolder = new File(new File(server.getFolder(), "plugins"), description.getName());
        plugin.init(server, description, dataFolder, loader);
        plugins.put(description.getName(), plugin);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin, e.getValue() == null ? Map.of() : e.getValue());
            commands.put(e.getKey().toLowerCase(), command);
            for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
        }
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public PluginCommand getCommand(String name, Plugin owner) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == owner ? command : null;
    }

    public PluginCommand findCommand(String label) { return commands.get(label.toLowerCase()); }

    public void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase();
        if (permissions.containsKey(key)) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
        permissions.put(key, permission);
    }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and handlers are added even for a disabled plug-in,
        // whereas Bukkit also registers non-public handler methods declared on the class and
        // refuses listeners from a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, info, plugin));
            }
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparingInt(h -> h.info().priority().ordinal()));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    /** Calls each matching handler, lowest priority first, skipping ignoreCancelled handlers once cancelled. */
    public <T extends Event> T callEvent(T event) {
        // The event is returned to the caller, whereas Bukkit's callEvent returns nothing.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    /** Class loader of one plug-in: its own resources are looked up in its own jar only. */
    public static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

        @Override
        public URL findResource(String name) { return super.findResource(name); }
    }
}
