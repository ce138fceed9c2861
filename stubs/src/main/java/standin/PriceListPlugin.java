// Stand-in for a shop plug-in: sells each material at the unit price that its prices.yml lists.
package standin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class PriceListPlugin extends JavaPlugin {
    private YamlConfiguration prices;

    @Override
    public void onEnable() {
        prices = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "prices.yml"));
    }

    /** The shop's sell price of the whole stack, or null for a material that it does not list. */
    public static Double price(String shop, ItemStack item) {
        PriceListPlugin plugin = (PriceListPlugin) Bukkit.getPluginManager().getPlugin(shop);
        return plugin.prices.get(item.getType().name()) instanceof Number unit
                ? unit.doubleValue() * item.getAmount() : null;
    }
}
