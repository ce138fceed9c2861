// Stand-in for the ShopGUI+ API: prices a stack from the ShopGUIPlus stand-in's prices.yml.
package net.brcdev.shopgui;

import org.bukkit.inventory.ItemStack;

import standin.PriceListPlugin;

public final class ShopGuiPlusApi {
    private ShopGuiPlusApi() {
    }

    /** The sell price of the whole stack, -1 for a material that the shop does not sell. */
    public static double getItemStackPriceSell(ItemStack item) {
        Double price = PriceListPlugin.price("ShopGUIPlus", item);
        return price == null ? -1 : price;
    }
}
