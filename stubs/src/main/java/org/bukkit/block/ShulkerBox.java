// Stand-in for the Bukkit API: a shulker box's block state with its 27 slots.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public final class ShulkerBox implements BlockState {
    private final Inventory inventory = new Inventory(27);

    public Inventory getInventory() {
        return inventory;
    }
}
