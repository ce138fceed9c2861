/*
 * Handles /worth and its tab completion. With no argument a player gets the held item's worth from
 * WorthManager, sent through MessageManager's "worth" text. "lore" flips the player's switch in
 * PlayerDataManager and, when it goes off, strips worth lines from the inventory. "reload" needs a
 * permission and then calls the plugin's reloadPlugin. Any other first word gets the usage text.
 */
package com.zenrilix.donutworthplus.command;

import com.zenrilix.donutworthplus.DonutWorthPlusPlugin;
import com.zenrilix.donutworthplus.config.MessageManager;
import com.zenrilix.donutworthplus.manager.PlayerDataManager;
import com.zenrilix.donutworthplus.manager.WorthManager;
import com.zenrilix.donutworthplus.util.ItemUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** /worth shows the held item's worth; /worth lore switches worth lore; /worth reload reloads. */
public final class WorthCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked both when running reload and when offering it in tab completion, so players without
     * it never see the word.
     */
    private static final String RELOAD_PERMISSION = "donutworthplus.reload";

    private final DonutWorthPlusPlugin plugin;
    private final WorthManager worthManager;
    private final PlayerDataManager playerData;

    public WorthCommand(DonutWorthPlusPlugin plugin, WorthManager worthManager, PlayerDataManager playerData) {
        this.plugin = plugin;
        this.worthManager = worthManager;
        this.playerData = playerData;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.messages();
        // Only the first word is read, so "/worth lore extra" acts as "/worth lore". A fixed
        // locale keeps "RELOAD" and "LORE" matching whatever the server's default locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ENGLISH);

        if (sub.equals("reload")) {
            // The console may reload too, so this comes before the players-only check.
            if (!sender.hasPermission(RELOAD_PERMISSION)) {
                messages.send(sender, "no-permission");
                return true;
            }
            plugin.reloadPlugin();
            messages.send(sender, "reloaded");
        } else if (!sub.isEmpty() && !sub.equals("lore")) {
            // Unknown words are answered before the players-only check, so the console typing
            // "/worth sell" sees the usage rather than "players-only".
            messages.send(sender, "usage");
        } else if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
        } else if (sub.isEmpty()) {
            showWorth(player, messages);
        } else {
            switchLore(player, messages);
        }
        // Returning true in every branch means Bukkit never adds the usage line from plugin.yml on
        // top of the plugin's own message.
        return true;
    }

    private void showWorth(Player player, MessageManager messages) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (ItemUtil.isEmpty(item)) {
            messages.send(player, "empty-hand");
            return;
        }

        // For a shulker box this is the worth of its contents.
        WorthManager.WorthResult worth = worthManager.getWorth(item);
        // Zero or less counts as unpriced, which covers items that no shop sells and shulker boxes
        // whose contents are worth nothing.
        if (worth.total() <= 0D) {
            messages.send(player, "no-price");
            return;
        }

        // The placeholders go in as key and value pairs, for example "%amount%" with "2" and
        // "%total%" with the formatted 20, giving "Worth: $20 (2 x $10, ShopGUI+)".
        messages.send(player, "worth",
                "%unit%", worthManager.format(worth.unit()),
                "%amount%", String.valueOf(worth.amount()),
                "%total%", worthManager.format(worth.total()),
                "%source%", worth.source());
    }

    private void switchLore(Player player, MessageManager messages) {
        UUID uuid = player.getUniqueId();
        // A player not yet listed counts as enabled, so the first "/worth lore" switches the lore
        // off.
        boolean enabled = !playerData.isLoreEnabled(uuid);
        playerData.setLoreEnabled(uuid, enabled);

        if (!enabled) {
            // Lines already written would go stale once nothing updates them.
            PlayerInventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                ItemStack cleaned = worthManager.removeWorthLore(item);
                // Stacks are compared by reference: only a different object returned by
                // removeWorthLore is written back, and an unchanged slot is left alone.
                if (cleaned != item) inventory.setItem(slot, cleaned);
            }
        }
        messages.send(player, enabled ? "lore-enabled" : "lore-disabled");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, so "worth lore " (two arguments, the second empty)
        // offers nothing.
        if (args.length != 1) return List.of();

        // Matching the lower-cased prefix lets "RE" offer "reload". Without the permission, "r"
        // matches nothing at all.
        String typed = args[0].toLowerCase(Locale.ENGLISH);
        return (sender.hasPermission(RELOAD_PERMISSION) ? List.of("lore", "reload") : List.of("lore")).stream()
                .filter(sub -> sub.startsWith(typed))
                .toList();
    }
}
