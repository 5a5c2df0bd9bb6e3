package com.bellerix.playervaultz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Starts the stand-in server in a folder with the plug-in's built classes, and acts on it as the
 * console host does: each action on the main thread, then waiting until the server is idle.
 */
final class TestServer implements AutoCloseable {

    final Server server;
    final PlayerVaultZ plugin;

    TestServer(Path folder) throws Exception {
        server = new Server(folder.toFile());
        Plugin loaded = server.getPluginManager().loadPlugin(new File("target/classes"));
        plugin = (PlayerVaultZ) loaded;
        run(() -> server.getPluginManager().enablePlugin(loaded));
    }

    /**
     * Writes one of the plug-in's settings files into the folder (the bundled one, or the one
     * already there), with each pair of texts after the name replaced: from, to.
     */
    static void settings(Path folder, String file, String... replacements) throws IOException {
        Path target = folder.resolve("plugins/PlayerVaultZ/" + file);
        Files.createDirectories(target.getParent());
        String text = Files.exists(target) ? Files.readString(target)
                : new String(TestServer.class.getResourceAsStream("/" + file).readAllBytes());
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(target, text);
    }

    void run(Runnable action) {
        server.getMainThread().callSync(action);
        server.getMainThread().settle();
    }

    Player join(String name) {
        Player[] joined = new Player[1];
        run(() -> joined[0] = server.join(name));
        return joined[0];
    }

    void command(Player player, String line) {
        run(() -> server.dispatchCommand(player, line));
    }

    void console(String line) {
        run(() -> server.dispatchCommand(server.getConsoleSender(), line));
    }

    void click(Player player, int rawSlot, ClickType click) {
        run(() -> player.click(rawSlot, click));
    }

    InventoryView view(Player player) {
        return player.getOpenInventory();
    }

    String lastMessage(Player player) {
        return player.getMessages().isEmpty() ? null : player.getMessages().get(player.getMessages().size() - 1);
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
