// Stand-in for the EconomyShopGUI API: prices a stack from the EconomyShopGUI stand-in's prices.yml.
package me.gypopo.economyshopgui.api;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

import standin.PriceListPlugin;

public final class EconomyShopGUIHook {
    private EconomyShopGUIHook() {
    }

    /** The sell price of the whole stack, empty for a material that the shop does not sell. */
    public static Optional<Double> getSellPrice(ItemStack item) {
        return Optional.ofNullable(PriceListPlugin.price("EconomyShopGUI", item));
    }
}
