/*
 * Checks the worth lore line the plugin writes into items. The line appears on the 30th tick and
 * is refreshed after a change of held slot. Worth lines on picked-up items are removed. Shulker
 * boxes get a total, large values get K, M and B suffixes, and a player's off switch outlasts both
 * /worth reload and a server restart.
 */
package com.zenrilix.donutworthplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class WorthLoreTest extends ServerTest {

    @Test
    void worthLineFollowsJoinHeldSlotAndPickup() throws Exception {
        start();
        Player steve = server.join("Steve");
        PlayerInventory inventory = steve.getInventory();
        inventory.setItem(0, item(Material.STONE, 64, "Mined"));
        // After 29 ticks the line is still absent, and the next tick adds it.
        server.tick(29);
        assertEquals(List.of("Mined"), lore(inventory.getItem(0)));
        server.tick(1);
        assertEquals(List.of("Mined", "Worth: $32"), lore(inventory.getItem(0)));

        inventory.getItem(0).setAmount(32);
        server.hold(steve, 0);
        server.tick(1);
        // Halving the stack to 32 stone halves the worth to $16. After the hold event one tick is
        // enough, instead of waiting 30.
        assertEquals(List.of("Mined", "Worth: $16"), lore(inventory.getItem(0)));

        server.pickup(steve, item(Material.DIRT, 1, "Dug", "Worth: $5"));
        // The picked-up dirt lands in slot 1, the first empty slot. Its "Worth: $5" line is
        // removed and no new line is added at pickup.
        assertEquals(List.of("Dug"), lore(inventory.getItem(1)));
    }

    @Test
    void shulkerBoxIsWorthItsContentsTimesBoxesWithoutNestedBoxes() throws Exception {
        start();
        ItemStack nested = shulker(1, new ItemStack(Material.DIAMOND));
        // The null slot adds nothing and the nested box's diamond is not counted. That leaves $32
        // for the stone plus $100 for the iron, $132 per box.
        ItemStack[] contents = {new ItemStack(Material.STONE, 64), null, new ItemStack(Material.IRON_INGOT, 10), nested};
        Player one = server.join("One");
        Player two = server.join("Two");
        one.getInventory().setItem(0, shulker(1, contents));
        two.getInventory().setItem(0, shulker(2, contents));
        server.tick(30);

        assertEquals(List.of("Shulker Worth: $132"), lore(one.getInventory().getItem(0)));
        // The stack of two boxes doubles the per-box total: 2 x $132 = $264.
        assertEquals(List.of("Shulker Worth: $264"), lore(two.getInventory().getItem(0)));
    }

    @Test
    void largeWorthsGetSuffixes() throws Exception {
        start();
        ItemStack[] items = {new ItemStack(Material.GOLD_INGOT), new ItemStack(Material.EMERALD), new ItemStack(Material.EMERALD, 64)};
        for (int i = 0; i < items.length; i++) {
            // Each item goes to its own player's held slot 0, so every line can be read
            // separately.
            server.join("Player" + i).getInventory().setItem(0, items[i]);
        }
        server.tick(30);

        // One gold ingot at $2,500 shows as $2.5K.
        assertEquals(List.of("Worth: $2.5K"), lore(server.getPlayerExact("Player0").getInventory().getItem(0)));
        assertEquals(List.of("Worth: $25M"), lore(server.getPlayerExact("Player1").getInventory().getItem(0)));
        // 64 emeralds at $25,000,000 each come to $1,600,000,000, which shows as $1.6B.
        assertEquals(List.of("Worth: $1.6B"), lore(server.getPlayerExact("Player2").getInventory().getItem(0)));
    }

    @Test
    void loreSwitchedOffStaysOffThroughReloadAndRestart() throws Exception {
        start();
        Player steve = server.join("Steve");
        steve.setOp(true);
        server.dispatchCommand(steve, "worth lore");
        server.dispatchCommand(steve, "worth reload");
        server.pickup(steve, new ItemStack(Material.STONE, 64));
        // After the reload, picked-up stone still gets no line, so the switch was not lost when
        // players.yml was read again.
        assertEquals(List.of(), lore(steve.getInventory().getItem(0)));

        server.stop();
        start();
        steve = server.join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.STONE, 64));
        server.tick(30);
        // After the restart the switch is read back from players.yml, and 30 ticks add no line.
        assertEquals(List.of(), lore(steve.getInventory().getItem(0)));

        server.dispatchCommand(steve, "worth lore");
        server.pickup(steve, new ItemStack(Material.STONE, 64));
        // The second "/worth lore" switches the lore back on. The new stack lands in slot 1,
        // beside the old one, and gets its line at pickup.
        assertEquals(List.of("Worth: $32"), lore(steve.getInventory().getItem(1)));
    }
}
