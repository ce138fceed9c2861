package com.zenrilix.donutworthplus.manager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps each player's worth lore switch in players.yml of the data folder. Only players who
 * switched it off are listed.
 */
public final class PlayerDataManager {

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration data;

    public PlayerDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        reload();
    }

    public boolean isLoreEnabled(UUID uuid) {
        return data.getBoolean("lore." + uuid, true);
    }

    public void setLoreEnabled(UUID uuid, boolean enabled) {
        data.set("lore." + uuid, enabled ? null : false);
        // Written at once, since reload() reads the file again and would drop the change.
        save();
    }

    public void save() {
        try {
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save players.yml: " + exception.getMessage());
        }
    }

    public void reload() {
        data = YamlConfiguration.loadConfiguration(file);
    }
}
