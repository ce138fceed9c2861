/*
 * Prices items by asking EconomyShopGUI and then ShopGUI+ for one unit and multiplying by the
 * stack size. For a shulker box it sums the stack worth of its contents and multiplies that by the
 * box amount. Results are cached for three seconds under a key built from price signatures and
 * amounts. applyWorthLore uses getWorth to rebuild lore: it strips existing worth lines, found by
 * configured or fixed prefixes, and appends a fresh one. reload must run first, because the
 * templates and prefixes stay null until it does.
 */
package com.zenrilix.donutworthplus.manager;

import com.zenrilix.donutworthplus.hook.EconomyShopGuiHook;
import com.zenrilix.donutworthplus.hook.ShopGuiHook;
import com.zenrilix.donutworthplus.util.ItemUtil;
import com.zenrilix.donutworthplus.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Calculates item worth from the shop hooks, applies worth lore, and strips
 * stale worth lore lines.
 *
 * <p>A shulker's worth is the sum of its (non-shulker) contents; nested
 * shulkers are skipped.</p>
 */
public final class WorthManager {

    /**
     * This caps how many shulker content entries are scanned, empty ones included, both when
     * pricing and when building cache keys.
     */
    private static final int MAX_SHULKER_SLOTS = 27;
    /**
     * An entry is reused for up to 3000 ms, and a prune runs once the map holds 4096 entries.
     */
    private static final long WORTH_CACHE_MILLIS = 3_000L;
    private static final int MAX_WORTH_CACHE_SIZE = 4_096;

    private final JavaPlugin plugin;
    private final ShopGuiHook shopGuiHook;
    private final EconomyShopGuiHook economyShopGuiHook;
    private final ConcurrentMap<String, CachedWorth> worthCache = new ConcurrentHashMap<>();

    /**
     * These are colour-translated templates and their lowercase, colour-stripped prefixes, and
     * only reload sets them.
     */
    private String loreLine;
    private String shulkerLoreLine;
    private String lorePrefix;
    private String shulkerLorePrefix;

    public WorthManager(JavaPlugin plugin, ShopGuiHook shopGuiHook, EconomyShopGuiHook economyShopGuiHook) {
        this.plugin = plugin;
        this.shopGuiHook = shopGuiHook;
        this.economyShopGuiHook = economyShopGuiHook;
    }

    /** Reloads the configured line templates and clears the short-lived cache. */
    public void reload() {
        // Cached results are dropped, so every worth is computed again after a reload.
        worthCache.clear();
        loreLine = color(plugin.getConfig().getString("lore.line", "&7Worth: &a$%worth%"));
        shulkerLoreLine = color(plugin.getConfig().getString("lore.shulker-line", "&7Shulker Worth: &a$%worth%"));
        // With the default template, "§7Worth: §a$%worth%" is cut before %worth%, stripped of
        // colour and lowercased, which gives the prefix "worth: $".
        lorePrefix = prefixOf(loreLine);
        shulkerLorePrefix = prefixOf(shulkerLoreLine);
    }

    /** Item-level worth, including shulker contents for shulker boxes. */
    public WorthResult getWorth(ItemStack item) {
        if (ItemUtil.isEmpty(item)) return WorthResult.empty();

        String cacheKey = createCacheKey(item);
        long now = System.currentTimeMillis();
        CachedWorth cached = worthCache.get(cacheKey);
        // The cutoff is inclusive, and the key includes the amount, so different stack sizes are
        // cached separately.
        if (cached != null && now - cached.createdAt <= WORTH_CACHE_MILLIS) {
            return cached.result;
        }

        WorthResult calculated = calculateWorth(item);
        // Pruning runs only when the map is full: expired entries go first, and if it is still
        // full everything is cleared.
        if (worthCache.size() >= MAX_WORTH_CACHE_SIZE) pruneCache(now);
        worthCache.put(cacheKey, new CachedWorth(calculated, now));
        return calculated;
    }

    private WorthResult calculateWorth(ItemStack item) {
        if (ItemUtil.isShulker(item)) {
            double contentsTotal = 0D;
            int scanned = 0;
            for (ItemStack content : ItemUtil.getShulkerContents(item)) {
                // The counter also counts empty entries, so at most 27 entries are looked at.
                if (++scanned > MAX_SHULKER_SLOTS) break;
                if (!ItemUtil.isEmpty(content) && !ItemUtil.isShulker(content)) {
                    contentsTotal += getNormalWorth(content).total();
                }
            }
            // If a box holds 64 items priced at 2.0, contentsTotal is 128; a stack of two such
            // boxes gives a total of 256, with unit 128. The source is "Shop" whenever the total
            // is positive, whichever hook priced the contents.
            double total = contentsTotal * Math.max(1, item.getAmount());
            return new WorthResult(contentsTotal, item.getAmount(), total, total > 0D ? "Shop" : "none");
        }

        return getNormalWorth(item);
    }

    /** Normal worth without summing shulker contents. */
    public WorthResult getNormalWorth(ItemStack item) {
        if (ItemUtil.isEmpty(item)) return WorthResult.empty();

        Price price = getUnitPrice(item);
        // A zero or negative unit price gives the empty result with source "none".
        if (price.value() <= 0D) return WorthResult.empty();

        return new WorthResult(price.value(), item.getAmount(), price.value() * item.getAmount(), price.source());
    }

    /** Resolves a single unit's price, trying EconomyShopGUI first and then ShopGUI+. */
    public Price getUnitPrice(ItemStack item) {
        if (ItemUtil.isEmpty(item)) return new Price(0D, "none");

        // The price is looked up on a one-item copy with worth lines removed, so the plugin's own
        // lore doesn't change how the shops see the item.
        ItemStack single = removeWorthLore(ItemUtil.cloneSingle(item));

        // Only a present, positive price counts, and anything else falls through to ShopGUI+.
        OptionalDouble esgPrice = economyShopGuiHook.getSellPrice(single);
        if (esgPrice.isPresent() && esgPrice.getAsDouble() > 0D) {
            return new Price(esgPrice.getAsDouble(), "EconomyShopGUI");
        }

        OptionalDouble shopPrice = shopGuiHook.getSellPrice(single);
        if (shopPrice.isPresent() && shopPrice.getAsDouble() > 0D) {
            return new Price(shopPrice.getAsDouble(), "ShopGUI+");
        }
        return new Price(0D, "none");
    }

    /** Adds, updates or removes the worth lore line on a copy of the given item. */
    public ItemStack applyWorthLore(ItemStack original) {
        // The original instance is returned whenever nothing changes, and callers rely on that
        // identity to skip writing back.
        if (ItemUtil.isEmpty(original)) return original;

        ItemMeta oldMeta = original.getItemMeta();
        if (oldMeta == null) return original;

        WorthResult result = getWorth(original);
        String newLine = null;
        // With zero worth, newLine stays null, so old worth lines are removed and nothing is
        // added.
        if (result.total() > 0D) {
            newLine = (ItemUtil.isShulker(original) ? shulkerLoreLine : loreLine)
                    .replace("%worth%", format(result.total()));
        }

        List<String> oldLore = oldMeta.hasLore() && oldMeta.getLore() != null
                ? oldMeta.getLore() : Collections.emptyList();
        List<String> cleaned = new ArrayList<>(oldLore.size() + 1);
        for (String line : oldLore) {
            // Worth lines are removed wherever they sit, and the fresh line is always appended
            // last.
            if (!isWorthLine(line)) cleaned.add(line);
        }
        if (newLine != null) cleaned.add(newLine);

        // If the lore already ends with the same worth line and has no other worth lines, the
        // lists are equal and no clone is made.
        if (oldLore.equals(cleaned)) return original;

        ItemStack updated = original.clone();
        ItemMeta meta = updated.getItemMeta();
        if (meta == null) return updated;
        // Empty lore is set to null rather than to an empty list.
        meta.setLore(cleaned.isEmpty() ? null : cleaned);
        updated.setItemMeta(meta);
        return updated;
    }

    /** Removes only plugin worth lines from the given item. */
    public ItemStack removeWorthLore(ItemStack original) {
        if (ItemUtil.isEmpty(original)) return original;

        ItemMeta oldMeta = original.getItemMeta();
        if (oldMeta == null || !oldMeta.hasLore() || oldMeta.getLore() == null) {
            return original;
        }

        List<String> lore = new ArrayList<>(oldMeta.getLore());
        // removeIf reports whether any line was removed, and the item is cloned only if one was.
        boolean changed = lore.removeIf(this::isWorthLine);
        if (!changed) return original;

        ItemStack result = original.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) return result;

        meta.setLore(lore.isEmpty() ? null : lore);
        result.setItemMeta(meta);
        return result;
    }

    // --- Cache -----------------------------------------------------------

    private void pruneCache(long now) {
        worthCache.entrySet().removeIf(e -> now - e.getValue().createdAt > WORTH_CACHE_MILLIS);
        if (worthCache.size() >= MAX_WORTH_CACHE_SIZE) worthCache.clear();
    }

    /**
     * The key has the form "signature:amount", and a shulker adds "|signature" then "x" and the
     * amount for each non-empty content entry. Nested shulkers are part of the key even though
     * pricing skips them.
     */
    private String createCacheKey(ItemStack item) {
        StringBuilder key = new StringBuilder(ItemUtil.priceSignature(item, this::isWorthLine))
                .append(':').append(item.getAmount());

        if (ItemUtil.isShulker(item)) {
            int scanned = 0;
            for (ItemStack content : ItemUtil.getShulkerContents(item)) {
                if (++scanned > MAX_SHULKER_SLOTS) break;
                if (ItemUtil.isEmpty(content)) continue;
                key.append('|')
                        .append(ItemUtil.priceSignature(content, this::isWorthLine))
                        .append('x').append(content.getAmount());
            }
        }
        return key.toString();
    }

    // --- Lore-line detection ---------------------------------------------

    private boolean isWorthLine(String line) {
        // Matching ignores colour and case. "§7Worth: §a$12.50" normalizes to "worth: $12.50",
        // which starts with "worth: $". The fixed "worth:" and "shulker worth:" prefixes match
        // whatever the configuration says. Empty prefixes are skipped, because every string starts
        // with an empty one.
        String plain = normalize(line);
        if (!lorePrefix.isEmpty() && plain.startsWith(lorePrefix)) return true;
        if (!shulkerLorePrefix.isEmpty() && plain.startsWith(shulkerLorePrefix)) return true;
        return plain.startsWith("worth:")
                || plain.startsWith("shulker worth:");
    }

    private String prefixOf(String template) {
        // A template without %worth% makes the whole template its prefix.
        String safe = template == null ? "" : template;
        int idx = safe.indexOf("%worth%");
        String prefix = idx >= 0 ? safe.substring(0, idx) : safe;
        return normalize(prefix).trim();
    }

    private String normalize(String input) {
        // Locale.ENGLISH keeps lowercasing the same whatever the server's default locale is.
        return ChatColor.stripColor(input == null ? "" : input).toLowerCase(Locale.ENGLISH).trim();
    }

    public String format(double amount) {
        return TextUtil.formatMoney(amount, true, 2);
    }

    private String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    // --- Inner records ---------------------------------------------------

    public record Price(double value, String source) {
    }

    /**
     * For a shulker, unit holds the contents total for one box; amount is the stack size, and
     * source is "none" when no price was found.
     */
    public record WorthResult(double unit, int amount, double total, String source) {
        public static WorthResult empty() {
            return new WorthResult(0D, 0, 0D, "none");
        }
    }

    private record CachedWorth(WorthResult result, long createdAt) {
    }
}
