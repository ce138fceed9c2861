/*
 * Drives /worth through the server's command dispatch and checks the replies with colours
 * stripped. The tests cover a shulker box priced by its contents, each refusal message, lore
 * switched off removing only worth lines, edited messages picked up on reload, and tab completion
 * depending on the reload permission.
 */
package com.zenrilix.donutworthplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class WorthCommandTest extends ServerTest {

    @Test
    void worthOfAShulkerBoxIsItsContents() throws Exception {
        start();
        Player steve = server.join("Steve");
        steve.getInventory().setItem(0, shulker(1, new ItemStack(Material.STONE, 64), new ItemStack(Material.IRON_INGOT, 10)));
        server.dispatchCommand(steve, "worth");
        // 64 stone make $32 and 10 iron make $100, so the box is worth $132. It counts as one item
        // with the source "Shop".
        assertEquals("Worth: $132 (1 x $132, Shop)", lastMessage(steve));
    }

    @Test
    void worthExplainsWhatItCannotDo() throws Exception {
        start();
        Player steve = server.join("Steve");
        server.dispatchCommand(steve, "worth");
        // Nothing has been placed in the held slot 0 yet.
        assertEquals("Hold an item to see its worth.", lastMessage(steve));
        steve.getInventory().setItem(0, new ItemStack(Material.DIRT));
        server.dispatchCommand(steve, "worth");
        // Dirt is priced by neither shop's list.
        assertEquals("This item has no sell price.", lastMessage(steve));
        server.dispatchCommand(steve, "worth reload");
        // A player who is not an operator lacks the reload permission.
        assertEquals("You do not have permission to do this.", lastMessage(steve));
        server.dispatchCommand(steve, "worth sell");
        assertEquals("Usage: /worth [lore|reload]", lastMessage(steve));

        server.dispatchCommand(server.getConsoleSender(), "worth");
        // The console's messages are checked raw, so the "§c" shows that the "&c" in messages.yml
        // was turned into a colour code. The exact list also shows that only one message was sent.
        assertEquals(List.of("\u00A7cOnly players can do this."), server.getConsoleSender().getMessages());
    }

    @Test
    void worthLoreOffStripsWorthLinesAndKeepsOtherLore() throws Exception {
        start();
        Player steve = server.join("Steve");
        steve.getInventory().setItem(0, item(Material.STONE, 64, "Mined"));
        steve.getInventory().setItem(20, item(Material.DIAMOND, 1, "Worth: $100", "Shiny"));
        // Thirty ticks is the first point at which the lore line appears, as WorthLoreTest shows
        // with 29 ticks.
        server.tick(30);
        assertEquals(List.of("Mined", "Worth: $32"), lore(steve.getInventory().getItem(0)));

        server.dispatchCommand(steve, "worth lore");
        assertEquals("Worth lore switched off.", lastMessage(steve));
        assertEquals(List.of("Mined"), lore(steve.getInventory().getItem(0)));
        // The diamond's "Worth: $100" was written by the test, not by the plugin, yet it is
        // removed. This shows that worth lines are recognised by their text and that a slot
        // outside the hotbar is cleaned too.
        assertEquals(List.of("Shiny"), lore(steve.getInventory().getItem(20)));
    }

    @Test
    void worthReloadReadsEditedMessages() throws Exception {
        start();
        // The edit comes after start(), once the plugin has created messages.yml.
        Files.writeString(dataFile("messages.yml"), Files.readString(dataFile("messages.yml"))
                .replace("Hold an item to see its worth.", "Your hand is empty!")
                .replace("DonutWorthPlus reloaded.", "Reloaded, boss."));
        Player steve = server.join("Steve");
        steve.setOp(true);

        server.dispatchCommand(steve, "worth reload");
        assertEquals("Reloaded, boss.", lastMessage(steve));
        server.dispatchCommand(steve, "worth");
        // Index 1 is the reply to /worth, after the reload reply at index 0. The "§c" is checked
        // raw because this bypasses lastMessage.
        assertEquals("\u00A7cYour hand is empty!", steve.getMessages().get(1));
    }

    @Test
    void tabCompletionOffersReloadOnlyWithItsPermission() throws Exception {
        start();
        Player steve = server.join("Steve");
        assertEquals(List.of("lore"), server.tabComplete(steve, "worth "));
        // Without the permission "reload" is hidden, and "lore" does not start with "r".
        assertEquals(List.of(), server.tabComplete(steve, "worth r"));
        steve.setOp(true);
        assertEquals(List.of("lore", "reload"), server.tabComplete(steve, "worth "));
        assertEquals(List.of("reload"), server.tabComplete(steve, "worth RE"));
        assertEquals(List.of(), server.tabComplete(steve, "worth lore "));
    }
}
