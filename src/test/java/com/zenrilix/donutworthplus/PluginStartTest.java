/*
 * Starts the plugin on the test server and checks what it does at start-up. The first test writes
 * an old-style config.yml before starting and expects it rewritten in the newer layout, with
 * messages.yml created beside it. The second test checks that EconomyShopGUI's price is preferred
 * over ShopGUI+'s, and that switching that hook off in the file and running /worth reload hands
 * the price back to ShopGUI+.
 */
package com.zenrilix.donutworthplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PluginStartTest extends ServerTest {

    @Test
    void oldConfigIsUpgradedAndShopGuiPlusStaysOff() throws Exception {
        Path configFile = dataFile("config.yml");
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, """
                hooks:
                  shopgui:
                    enabled: false
                prices:
                  STONE: 1
                settings:
                  language: en
                lore:
                  line: '&7Value: &a$%worth%'
                """);
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile.toFile());
        // The old nested "shopgui.enabled: false" must become a plain false. The default of true
        // makes the assertion fail if the key is missing or is still a section.
        assertFalse(config.getBoolean("hooks.shopgui", true));
        // The hook is absent from the old file and must be added switched on. The default of false
        // fails the assertion if it was not added.
        assertTrue(config.getBoolean("hooks.economyshopgui", false));
        assertEquals("&7Value: &a$%worth%", config.getString("lore.line", null));
        // The shulker line is filled in from the defaults while the user's own lore.line above is
        // kept unchanged.
        assertEquals("&7Shulker Worth: &a$%worth%", config.getString("lore.shulker-line", null));
        assertNull(config.get("prices"));
        assertNull(config.get("settings.language"));
        assertTrue(Files.exists(dataFile("messages.yml")));

        // /worth answers, and iron, which only ShopGUI+ prices, has no price with that hook off.
        Player steve = server.join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT));
        server.dispatchCommand(steve, "worth");
        assertEquals("This item has no sell price.", lastMessage(steve));
    }

    @Test
    void economyShopGuiWinsThenShopGuiPlusAndAHookSwitchesOffOnReload() throws Exception {
        start();
        Player steve = server.join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        steve.getInventory().setItem(1, new ItemStack(Material.IRON_INGOT, 2));

        server.dispatchCommand(steve, "worth");
        assertEquals("Worth: $100 (1 x $100, EconomyShopGUI)", lastMessage(steve));
        steve.getInventory().setHeldItemSlot(1);
        server.dispatchCommand(steve, "worth");
        // Two iron ingots at $10 each give $20. ShopGUI+ answers because EconomyShopGUI gives iron
        // no price, as the first test shows.
        assertEquals("Worth: $20 (2 x $10, ShopGUI+)", lastMessage(steve));

        Path configFile = dataFile("config.yml");
        // This edits the raw text, so it relies on the generated file containing exactly
        // "economyshopgui: true".
        Files.writeString(configFile, Files.readString(configFile).replace("economyshopgui: true", "economyshopgui: false"));
        server.dispatchCommand(server.getConsoleSender(), "worth reload");
        steve.getInventory().setHeldItemSlot(0);
        server.dispatchCommand(steve, "worth");
        // The same diamond that cost $100 through EconomyShopGUI falls back to ShopGUI+'s $80.
        assertEquals("Worth: $80 (1 x $80, ShopGUI+)", lastMessage(steve));
    }
}
