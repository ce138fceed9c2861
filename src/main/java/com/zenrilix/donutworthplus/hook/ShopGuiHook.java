/*
 * Looks up item sell prices in ShopGUIPlus through reflection. setup() picks the single
 * lowest-scoring API method that returns a number, takes an ItemStack and has a sell-related name.
 * getSellPrice() caches results per item signature for a minute, with the same -1 miss marker and
 * size limit as the EconomyShopGUI lookup. It invokes only that one method, filling other
 * parameters with fixed defaults, and accepts only a positive numeric result. Errors during setup
 * are swallowed without logging, leaving the hook not ready.
 */
package com.zenrilix.donutworthplus.hook;

import com.zenrilix.donutworthplus.util.ItemUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopGuiHook {

    /**
     * A cached entry older than 60,000 ms is fetched again, and at 4096 entries the cache is
     * pruned before the next insert.
     */
    private static final long CACHE_TIME_MILLIS = 60_000L;
    private static final int MAX_CACHE_SIZE = 4096;

    private final JavaPlugin plugin;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private Plugin shopPlugin;
    private boolean ready;
    /**
     * Null until setup finds a usable method; fetchPrice also guards against null.
     */
    private Method sellPriceMethod;
    private Object apiInstance;

    public ShopGuiHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        // Reset first so a reload that disables the hook leaves nothing usable behind.
        ready = false;
        sellPriceMethod = null;
        apiInstance = null;
        shopPlugin = null;
        cache.clear();

        if (!isHookEnabled()) {
            return;
        }

        shopPlugin = Bukkit.getPluginManager().getPlugin("ShopGUIPlus");
        if (shopPlugin == null || !shopPlugin.isEnabled()) {
            return;
        }

        try {
            // A missing API class lands in the catch below, which sets ready to false without
            // logging.
            Class<?> apiClass = Class.forName("net.brcdev.shopgui.ShopGuiPlusApi");
            sellPriceMethod = resolveSellMethod(apiClass);

            if (sellPriceMethod == null) {
                return;
            }

            sellPriceMethod.setAccessible(true);

            if (!Modifier.isStatic(sellPriceMethod.getModifiers())) {
                // The instance is built only for a non-static method; for a static one apiInstance
                // stays null, which invoke accepts.
                apiInstance = apiClass.getDeclaredConstructor().newInstance();
            }

            ready = true;
        } catch (Throwable throwable) {
            ready = false;
        }
    }

    public OptionalDouble getSellPrice(ItemStack item) {
        if (!ready || ItemUtil.isEmpty(item)) {
            return OptionalDouble.empty();
        }

        String key = ItemUtil.priceSignature(item);
        long now = System.currentTimeMillis();
        CacheEntry entry = cache.get(key);

        // Same window as the other hook: an entry is reused up to exactly 60,000 ms after it was
        // stored.
        if (entry != null && now - entry.createdAt() <= CACHE_TIME_MILLIS) {
            return entry.price() > 0.0d ? OptionalDouble.of(entry.price()) : OptionalDouble.empty();
        }

        OptionalDouble price = fetchPrice(item);

        if (cache.size() >= MAX_CACHE_SIZE) {
            pruneCache(now);
        }

        // A miss is cached as -1 so unpriced items are not looked up again within the minute.
        cache.put(key, new CacheEntry(price.orElse(-1.0d), now));
        return price;
    }

    /**
     * min picks the lowest methodScore; no candidates gives null, which leaves the hook not ready.
     */
    private Method resolveSellMethod(Class<?> apiClass) {
        return Arrays.stream(apiClass.getMethods())
                .filter(this::isUsableSellMethod)
                .min(Comparator.comparingInt(this::methodScore))
                .orElse(null);
    }

    /**
     * The return type must be numeric after wrapping. The name must contain "sell" plus one of
     * "price", "worth" or "value", and at least one parameter must be an ItemStack.
     */
    private boolean isUsableSellMethod(Method method) {
        if (!Number.class.isAssignableFrom(wrap(method.getReturnType()))) {
            return false;
        }

        boolean hasItem = false;
        for (Class<?> parameter : method.getParameterTypes()) {
            if (ItemStack.class.isAssignableFrom(parameter)) {
                hasItem = true;
                break;
            }
        }

        if (!hasItem) {
            return false;
        }

        String name = method.getName().toLowerCase(Locale.ENGLISH);
        return name.contains("sell") && (name.contains("price") || name.contains("worth") || name.contains("value"));
    }

    /**
     * Every accepted name contains "sell", so the -20 applies to all candidates. For example
     * getItemStackPriceSell(ItemStack) scores 100-80-30-20-10 = -40, and sellValue(ItemStack,
     * Player) scores 100-20 = 80.
     */
    private int methodScore(Method method) {
        String name = method.getName().toLowerCase(Locale.ENGLISH);
        int score = 100;

        if (name.equals("getitemstackpricesell")) {
            score -= 80;
        }
        if (name.contains("getitemstack")) {
            score -= 30;
        }
        if (name.contains("sell")) {
            score -= 20;
        }
        if (method.getParameterCount() == 1) {
            score -= 10;
        }

        return score;
    }

    private void pruneCache(long now) {
        // Expired entries go first; if the map is still at the limit it is emptied completely.
        cache.entrySet().removeIf(entry -> now - entry.getValue().createdAt() > CACHE_TIME_MILLIS);

        if (cache.size() >= MAX_CACHE_SIZE) {
            cache.clear();
        }
    }

    private OptionalDouble fetchPrice(ItemStack item) {
        if (sellPriceMethod == null) {
            return OptionalDouble.empty();
        }

        try {
            Object[] args = new Object[sellPriceMethod.getParameterCount()];
            Class<?>[] params = sellPriceMethod.getParameterTypes();

            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];

                if (ItemStack.class.isAssignableFrom(param)) {
                    args[i] = item;
                } else if (Player.class.isAssignableFrom(param)) {
                    args[i] = null;
                } else if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                } else if (param == int.class || param == Integer.class) {
                    // int parameters receive 1 here regardless of the stack amount.
                    args[i] = 1;
                } else if (param == double.class || param == Double.class) {
                    args[i] = 0.0d;
                } else if (param == float.class || param == Float.class) {
                    args[i] = 0.0f;
                } else if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                } else {
                    args[i] = null;
                }
            }

            Object result = sellPriceMethod.invoke(apiInstance, args);

            // Zero, negative or non-numeric results count as no price.
            if (result instanceof Number number && number.doubleValue() > 0.0d) {
                return OptionalDouble.of(number.doubleValue());
            }
        } catch (Throwable ignored) {
            return OptionalDouble.empty();
        }

        return OptionalDouble.empty();
    }

    /**
     * Only numeric primitives are mapped; boolean, char and void stay primitive and fail the
     * Number check.
     */
    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }

        if (type == double.class) return Double.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    /**
     * Reads either a flat boolean or the older nested enabled key, defaulting to enabled.
     */
    private boolean isHookEnabled() {
        if (plugin.getConfig().isBoolean("hooks.shopgui")) {
            return plugin.getConfig().getBoolean("hooks.shopgui", true);
        }

        return plugin.getConfig().getBoolean("hooks.shopgui.enabled", true);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Cached prices and misses are discarded, so the next lookups call the shop API again.
     */
    public void clearCache() {
        cache.clear();
    }

    private record CacheEntry(double price, long createdAt) {
    }
}
