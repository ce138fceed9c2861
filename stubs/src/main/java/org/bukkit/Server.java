// Stand-in for a Bukkit server: loads and enables plug-ins, runs ticks, dispatches commands and
// plays the players' part by firing the events that a server fires.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.PriceListPlugin;

public final class Server {
    /** The shop stand-ins, enabled first so that plug-ins which soft-depend on them find them. */
    private static final List<String> SHOPS = List.of("ShopGUIPlus", "EconomyShopGUI");

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /**
     * Enables the shop stand-ins whose data folder holds a prices.yml, then loads the plug-in
     * that each class loader holds (from its plugin.yml) and enables them in order.
     */
    public void start(List<ClassLoader> loaders) throws Exception {
        for (String shop : SHOPS) {
            if (new File(folder, "plugins/" + shop + "/prices.yml").isFile()) {
                add(new PriceListPlugin(), shop);
            }
        }
        for (ClassLoader loader : loaders) {
            YamlConfiguration description;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String main = description.getString("main", null);
            JavaPlugin plugin = add((JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance(),
                    description.getString("name", null));
            if (description.get("commands") instanceof Map<?, ?> declared) {
                for (Object name : declared.keySet()) {
                    commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), plugin));
                }
            }
        }
        for (JavaPlugin plugin : plugins) {
            Logger.getLogger("Server").info("Enabling " + plugin.getName());
            plugin.setEnabled(true);
        }
    }

    private JavaPlugin add(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Disables the plug-ins in reverse order, as at a server's stop. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).setEnabled(false);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    /** False for a command that no plug-in declares. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions of the last word; a line ending in a space completes an empty word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Player join(String name) {
        Player player = players.computeIfAbsent(name, Player::new);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** The held slot moves unless a listener cancels the event. */
    public void hold(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, slot);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    /** The dropped stack, as the listeners left it, goes into the first empty slot unless cancelled. */
    public void pickup(Player player, ItemStack stack) {
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            return;
        }
        Item item = new Item(stack);
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setItem(slot, item.getItemStack());
        }
    }
}
