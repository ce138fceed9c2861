// Stand-in for the Bukkit API: the meta of a shulker box item, holding the box's contents.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;

public final class BlockStateMeta extends ItemMeta {
    // Copied in and out, never changed, so clones may share it.
    private ItemStack[] contents;

    public boolean hasBlockState() {
        return contents != null;
    }

    /** A copy of the stored box, or an empty box. */
    public BlockState getBlockState() {
        ShulkerBox box = new ShulkerBox();
        if (contents != null) {
            box.getInventory().setContents(contents);
        }
        return box;
    }

    public void setBlockState(BlockState state) {
        this.contents = ((ShulkerBox) state).getInventory().getContents();
    }
}
