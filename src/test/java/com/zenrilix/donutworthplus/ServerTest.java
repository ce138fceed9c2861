/*
 * Base class for the plugin tests. Before each test it copies both shops' prices.yml files into a
 * fresh server folder, so that Server.start enables both shops. Each test calls start() itself,
 * which lets it write files into the folder first. The helpers build items with lore and shulker
 * boxes, and read back lore and chat messages with colour codes removed.
 */
package com.zenrilix.donutworthplus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in, from the build's classes, enabled on the stand-in server with the sample shops. */
abstract class ServerTest {
    /**
     * JUnit creates a new folder for each test, so players.yml, config.yml and messages.yml never
     * carry over between tests.
     */
    @TempDir
    Path folder;
    Server server;

    @BeforeEach
    void copyPriceLists() throws IOException {
        for (String shop : List.of("ShopGUIPlus", "EconomyShopGUI")) {
            Path prices = folder.resolve("plugins/" + shop + "/prices.yml");
            Files.createDirectories(prices.getParent());
            // The source path is resolved against the working directory. Files.copy throws if the
            // file is not there.
            Files.copy(Path.of("stubs/server/plugins/" + shop + "/prices.yml"), prices);
        }
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void start() throws Exception {
        server = new Server(folder.toFile());
        // The test's own class loader supplies plugin.yml and the plugin's main class from the
        // build's classpath.
        server.start(List.of(getClass().getClassLoader()));
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/DonutWorthPlus/" + name);
    }

    static ItemStack item(Material type, int amount, String... lore) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        // Called with no lines, this sets an empty lore list.
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack shulker(int amount, ItemStack... contents) {
        ItemStack box = new ItemStack(Material.PURPLE_SHULKER_BOX, amount);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().setContents(contents);
        // The box state is written back into the meta, and the meta into the stack, so that the
        // contents travel with the item.
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }

    /** The lore without colours; empty for none. */
    static List<String> lore(ItemStack item) {
        List<String> lore = item.getItemMeta().getLore();
        // A missing lore list becomes an empty list, so tests can compare against List.of().
        return lore == null ? List.of() : lore.stream().map(ChatColor::stripColor).toList();
    }

    static String lastMessage(Player player) {
        List<String> messages = player.getMessages();
        // Only the latest message is read. This throws when the player has received none.
        return ChatColor.stripColor(messages.get(messages.size() - 1));
    }
}
