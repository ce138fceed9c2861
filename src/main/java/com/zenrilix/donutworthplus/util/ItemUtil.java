package com.zenrilix.donutworthplus.util;

import java.util.function.Predicate;

import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemUtil {
    private static final ItemStack[] NO_ITEMS = new ItemStack[0];

    private ItemUtil() {
    }

    public static boolean isEmpty(ItemStack item) {
        // A shulker's contents hold null for empty slots.
        return item == null || item.getType().isAir() || item.getAmount() < 1;
    }

    public static boolean isShulker(ItemStack item) {
        // The plain box and every colour share the name's ending.
        return item.getType().name().endsWith("SHULKER_BOX");
    }

    /** The items stored in the box, with null for empty slots; none for a box that holds none. */
    public static ItemStack[] getShulkerContents(ItemStack item) {
        if (item.getItemMeta() instanceof BlockStateMeta meta && meta.hasBlockState()
                && meta.getBlockState() instanceof ShulkerBox box) {
            return box.getInventory().getContents();
        }
        return NO_ITEMS;
    }

    public static ItemStack cloneSingle(ItemStack item) {
        ItemStack single = item.clone();
        single.setAmount(1);
        return single;
    }

    public static String priceSignature(ItemStack item) {
        return priceSignature(item, line -> false);
    }

    /**
     * Equal for items that a shop prices alike: type, display name and the lore lines that
     * skipLine does not accept. The amount is left out.
     */
    public static String priceSignature(ItemStack item, Predicate<String> skipLine) {
        StringBuilder signature = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Lines never hold a line break, so one between the parts keeps them apart.
            signature.append('\n').append(meta.hasDisplayName() ? meta.getDisplayName() : "");
            if (meta.hasLore()) {
                for (String line : meta.getLore()) {
                    if (!skipLine.test(line)) {
                        signature.append('\n').append(line);
                    }
                }
            }
        }
        return signature.toString();
    }
}
