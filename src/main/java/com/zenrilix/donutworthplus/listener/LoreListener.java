/*
 * Keeps worth lore current on items that players with lore enabled hold or pick up. A join
 * schedules a delayed refresh of the held slot. A slot change passes a per-player 300 ms throttle
 * and then a one-tick deferred refresh. A pickup has its own throttle and rewrites the ground
 * item's stack directly. Every refresh goes through WorthManager.applyWorthLore and writes back
 * only when a new instance comes back, and quitting clears both timestamp maps.
 */
package com.zenrilix.donutworthplus.listener;

import com.zenrilix.donutworthplus.DonutWorthPlusPlugin;
import com.zenrilix.donutworthplus.manager.PlayerDataManager;
import com.zenrilix.donutworthplus.manager.WorthManager;
import com.zenrilix.donutworthplus.util.ItemUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Schedules short lore refreshes for the item in a player's held slot and for
 * items they just picked up. Updates are throttled per player so rapid slot
 * switching or pickups don't trigger a price lookup every time.
 */
public final class LoreListener implements Listener {

    /**
     * The two throttle windows are wall-clock milliseconds, while the join delay is in server
     * ticks (30 ticks is 1.5 seconds at 20 ticks per second).
     */
    private static final long HELD_INTERVAL_MS = 300L;
    private static final long PICKUP_INTERVAL_MS = 300L;
    private static final long JOIN_DELAY_TICKS = 30L;

    private final DonutWorthPlusPlugin plugin;
    private final WorthManager worthManager;
    private final PlayerDataManager playerData;
    /**
     * Each map holds the time of the last refresh let through for a player, and the two are kept
     * apart so pickups don't throttle slot changes.
     */
    private final Map<UUID, Long> lastHeldUpdate = new HashMap<>();
    private final Map<UUID, Long> lastPickupUpdate = new HashMap<>();

    public LoreListener(DonutWorthPlusPlugin plugin, WorthManager worthManager, PlayerDataManager playerData) {
        this.plugin = plugin;
        this.worthManager = worthManager;
        this.playerData = playerData;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!playerData.isLoreEnabled(player.getUniqueId())) return;

        // The player object is captured, so the online check keeps the task from touching someone
        // who left before it ran.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) updateHeldItem(player, player.getInventory().getHeldItemSlot());
        }, JOIN_DELAY_TICKS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!playerData.isLoreEnabled(player.getUniqueId())) return;
        scheduleHeldUpdate(player, event.getNewSlot());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!playerData.isLoreEnabled(player.getUniqueId())) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastPickup = lastPickupUpdate.get(uuid);
        // Suppose pickups come at 1000 and 1200 ms: the second is skipped and the timestamp stays
        // at 1000, so a pickup at 1350 passes (350 ≥ 300). The time is stored before the empty
        // check, so an empty pickup still uses up the window.
        if (lastPickup != null && now - lastPickup < PICKUP_INTERVAL_MS) return;
        lastPickupUpdate.put(uuid, now);

        ItemStack picked = event.getItem().getItemStack();
        if (ItemUtil.isEmpty(picked)) return;

        ItemStack updated = worthManager.applyWorthLore(picked);
        // applyWorthLore returns the same instance when the lore is already right, so this
        // identity check avoids a needless setItemStack.
        if (updated != picked) event.getItem().setItemStack(updated);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removing both entries stops the maps from growing with players who have left.
        lastHeldUpdate.remove(uuid);
        lastPickupUpdate.remove(uuid);
    }

    private void scheduleHeldUpdate(Player player, int slot) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastHeld = lastHeldUpdate.get(uuid);
        // A switch within 300 ms of the last accepted one schedules nothing, so in a quick burst
        // only the first switch triggers a refresh.
        if (lastHeld != null && now - lastHeld < HELD_INTERVAL_MS) return;
        lastHeldUpdate.put(uuid, now);

        // Running one tick later reads the inventory after the held-slot change has been applied.
        // The slot check drops the update if the player switched again in the meantime.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            if (player.getInventory().getHeldItemSlot() != slot) return;
            updateHeldItem(player, slot);
        }, 1L);
    }

    private void updateHeldItem(Player player, int slot) {
        // The slot comes from an event or the inventory, and this guard stops getItem from being
        // called out of range.
        if (slot < 0 || slot >= player.getInventory().getSize()) return;

        ItemStack held = player.getInventory().getItem(slot);
        if (ItemUtil.isEmpty(held)) return;

        ItemStack updated = worthManager.applyWorthLore(held);
        if (updated != held) player.getInventory().setItem(slot, updated);
    }
}
