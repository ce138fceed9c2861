package com.zenrilix.donutworthplus.config;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Sends the messages of messages.yml in the data folder, where a server owner edits them. */
public final class MessageManager {

    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    /**
     * Sends the message under the key, with placeholders given as pairs such as "%total%", "32".
     * A key missing from the file is sent as it is, so the gap shows.
     */
    public void send(CommandSender sender, String key, String... placeholders) {
        String message = messages.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
