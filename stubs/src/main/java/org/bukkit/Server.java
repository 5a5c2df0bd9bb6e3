// Stand-in for the Minecraft server (not the real one): players, plug-ins, scheduler and command
// dispatch for one server folder on this machine. Known players are kept in usercache.txt.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.MainThreadScheduler;

public class Server {
    private static boolean loggingSetUp;
    private final File folder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager(this);
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();

    public Server(File folder) {
        this.folder = folder;
        Logger rootLogger = Logger.getLogger("");
        if (!loggingSetUp) {
            loggingSetUp = true;
            for (java.util.logging.Handler h : rootLogger.getHandlers()) rootLogger.removeHandler(h);
            StreamHandler out = new StreamHandler(System.out, new SimpleFormatter() {
                @Override
                public String format(LogRecord r) {
                    StringWriter trace = new StringWriter();
                    if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                    return String.format("[%1$tT %2$s]: %3$s%n%4$s", r.getMillis(), r.getLevel(), formatMessage(r), trace);
                }
            }) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }
            };
            rootLogger.addHandler(out);
        }
        folder.mkdirs();
        try {
            File cache = new File(folder, "usercache.txt");
            if (cache.exists()) {
                for (String line : Files.readAllLines(cache.toPath())) {
                    String[] parts = line.split(" ", 2);
                    if (parts.length == 2) known.put(UUID.fromString(parts[0]), parts[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // This machine reaches no metrics server: bStats's own switch starts off
        File bStats = new File(folder, "plugins/bStats/config.yml");
        try {
            if (!bStats.exists()) {
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bukkit.setServer(this);
    }

    public File getFolder() { return folder; }
    /**
     * The name and versions are fixed text here, while a real server reports its own software and
     * build.
     */
    public String getName() { return "StubServer"; }
    public String getVersion() { return "stub (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * This stub is always in offline mode, whatever a real server's setting says, so join keys
     * each player by the name-based UUID from offlineUuid.
     */
    public boolean getOnlineMode() { return false; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public MainThreadScheduler getMainThread() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public synchronized Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public synchronized Player getPlayer(UUID id) { return online.get(id); }

    public synchronized Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new StoredPlayer(id, known.get(id), known.containsKey(id));
    }

    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return new StoredPlayer(e.getKey(), e.getValue(), true);
        }
        return new StoredPlayer(offlineUuid(name), name, false);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** A player joins: known from then on, and PlayerJoinEvent is called. */
    public Player join(String name) {
        Player player;
        synchronized (this) {
            UUID id = offlineUuid(name);
            player = new Player(this, name, id, known.containsKey(id));
            online.put(id, player);
            if (!known.containsKey(id)) {
                known.put(id, name);
                try {
                    // Known players are appended to a plain usercache.txt of "uuid name" lines,
                    // which the constructor reads back; a real server keeps them in
                    // usercache.json.
                    Files.writeString(new File(folder, "usercache.txt").toPath(),
                            id + " " + name + "\n", java.nio.file.StandardOpenOption.CREATE,
                            java.nio.file.StandardOpenOption.APPEND);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {
            online.remove(player.getUniqueId());
        }
    }

    /** Runs a typed command line ("pv 2", with or without the slash) as the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = pluginManager.findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = pluginManager.findCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Disables every plug-in and stops the scheduler. */
    public void shutdown() {
        for (Player player : getOnlinePlayers()) {
            scheduler.callSync(() -> quit(player));
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            scheduler.callSync(() -> pluginManager.disablePlugin(plugin));
        }
        scheduler.shutdown();
    }

    private record StoredPlayer(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        public boolean isOnline() { return false; }
        public boolean isOp() { return false; }
        public Player getPlayer() { return null; }
    }
}
