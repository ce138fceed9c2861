/*
 * Starts the plugin by preparing config.yml and messages.yml, then building the message,
 * player-data, two shop hooks and worth managers and wiring the worth command and lore listener to
 * them. The two hooks are handed to the worth manager, and their setup() runs before its reload(),
 * so lookups have a resolved state when worth data loads. reloadPlugin() repeats the config merge
 * and cleanup and reloads the same instances in the same order, so the registered command and
 * listener keep working without being registered again. onDisable() saves player data.
 */
package com.zenrilix.donutworthplus;

import com.zenrilix.donutworthplus.command.WorthCommand;
import com.zenrilix.donutworthplus.config.MessageManager;
import com.zenrilix.donutworthplus.hook.EconomyShopGuiHook;
import com.zenrilix.donutworthplus.hook.ShopGuiHook;
import com.zenrilix.donutworthplus.listener.LoreListener;
import com.zenrilix.donutworthplus.manager.PlayerDataManager;
import com.zenrilix.donutworthplus.manager.WorthManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DonutWorthPlusPlugin extends JavaPlugin {

    private MessageManager messages;
    private PlayerDataManager playerData;
    private ShopGuiHook shopGuiHook;
    private EconomyShopGuiHook economyShopGuiHook;
    private WorthManager worthManager;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes the bundled file when none exists; the next two calls then
        // merge newly added default keys and strip retired paths from an existing file.
        saveDefaultConfig();
        addMissingConfigDefaults();
        cleanupConfig();
        saveResourceIfMissing("messages.yml");

        this.messages = new MessageManager(this);
        this.playerData = new PlayerDataManager(this);
        this.shopGuiHook = new ShopGuiHook(this);
        this.economyShopGuiHook = new EconomyShopGuiHook(this);
        this.worthManager = new WorthManager(this, shopGuiHook, economyShopGuiHook);

        shopGuiHook.setup();
        economyShopGuiHook.setup();
        worthManager.reload();
        registerCommands();

        getServer().getPluginManager().registerEvents(
                new LoreListener(this, worthManager, playerData),
                this
        );

        getLogger().info("ShopGUI+: " + (shopGuiHook.isReady() ? "Enabled" : "Disabled"));
        getLogger().info("EconomyShopGUI: " + (economyShopGuiHook.isReady() ? "Enabled" : "Disabled"));
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the player-data manager was created, so shutdown must
        // not assume it exists.
        if (playerData != null) {
            playerData.save();
        }
    }

    /**
     * Reuses the existing objects rather than building new ones, because the command executor and
     * listener already hold references to them.
     */
    public void reloadPlugin() {
        reloadConfig();
        addMissingConfigDefaults();
        cleanupConfig();
        messages.reload();
        playerData.reload();
        shopGuiHook.setup();
        economyShopGuiHook.setup();
        worthManager.reload();
    }

    private void addMissingConfigDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            // A jar without a bundled config.yml leaves the current config untouched.
            if (stream == null) {
                return;
            }

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
            // Setting the defaults and enabling copyDefaults, then saving, writes missing keys to
            // disk while keeping values the user already set.
            getConfig().setDefaults(defaults);
            getConfig().options().copyDefaults(true);
            saveConfig();
        } catch (Exception exception) {
            // Failures are only logged, so a broken defaults file does not stop the plugin from
            // enabling.
            getLogger().warning("Could not update config defaults: " + exception.getMessage());
        }
    }

    private void cleanupConfig() {
        // Accepts both a flat boolean and an older nested section; for example
        // hooks.shopgui.enabled: false reads as false here and is later written back as
        // hooks.shopgui: false. A missing key counts as enabled.
        boolean shopGuiEnabled = getConfig().isBoolean("hooks.shopgui")
                ? getConfig().getBoolean("hooks.shopgui", true)
                : getConfig().getBoolean("hooks.shopgui.enabled", true);
        boolean economyShopGuiEnabled = getConfig().isBoolean("hooks.economyshopgui")
                ? getConfig().getBoolean("hooks.economyshopgui", true)
                : getConfig().getBoolean("hooks.economyshopgui.enabled", true);

        String[] oldPaths = {
                "settings.language",
                "settings.format-large-numbers",
                "settings.decimal-scale",
                "settings.allow-shulker-worth",
                "settings.ignore-nested-shulkers",
                "settings.log-hook-status",
                "settings.default-lore-enabled",
                "settings.auto-lore-enabled",
                "performance",
                "hooks.vault",
                "hooks.essentials",
                "hooks.shopgui",
                "hooks.economyshopgui",
                "lore.enabled",
                "lore.update-on-join",
                "lore.update-on-held-change",
                "lore.update-on-pickup",
                "lore.update-on-inventory-click",
                "tax",
                "prices"
        };

        // Setting a path to null removes it; the hook paths are removed with the rest and then
        // rewritten as plain booleans from the values read above.
        for (String path : oldPaths) {
            getConfig().set(path, null);
        }

        getConfig().set("hooks.shopgui", shopGuiEnabled);
        getConfig().set("hooks.economyshopgui", economyShopGuiEnabled);
        saveConfig();
    }

    private void registerCommands() {
        WorthCommand worthCommand = new WorthCommand(this, worthManager, playerData);

        // getCommand returns null when the command is not declared in plugin.yml, in which case no
        // executor is attached.
        PluginCommand worth = getCommand("worth");
        if (worth != null) {
            worth.setExecutor(worthCommand);
            worth.setTabCompleter(worthCommand);
        }
    }

    private void saveResourceIfMissing(String resource) {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        File file = new File(getDataFolder(), resource);
        if (!file.exists()) {
            // replace is false and the existence check runs first, so an edited messages.yml is
            // never overwritten.
            saveResource(resource, false);
        }
    }

    public MessageManager messages() {
        return messages;
    }
}
