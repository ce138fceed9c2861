/*
 * Looks up item sell prices in EconomyShopGUI through reflection, so the plugin needs no
 * compile-time dependency on it. setup() checks the config flag and the shop plugin, then collects
 * every API method whose name, parameters and return type look like a sell-price query, ordered
 * best first. getSellPrice() caches results per item signature for a minute and otherwise calls
 * those methods in order until one yields a positive price. Results are unwrapped recursively from
 * Optionals, numbers, maps and price objects. setup() must run before any price is returned, and
 * each call to it clears the cache.
 */
package com.zenrilix.donutworthplus.hook;

import com.zenrilix.donutworthplus.util.ItemUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyShopGuiHook {

    /**
     * An entry exactly 60,000 ms old is still served; one millisecond later the price is fetched
     * again.
     */
    private static final long CACHE_TIME_MILLIS = 60_000L;
    /**
     * Checked before each insert: when the map already holds this many entries, expired ones are
     * dropped, and if it is still full the whole cache is cleared.
     */
    private static final int MAX_CACHE_SIZE = 4096;

    private final JavaPlugin plugin;
    /**
     * Keys come from ItemUtil.priceSignature; a stored price of -1 records that no price was
     * found, so repeated misses skip the reflective calls.
     */
    private final ConcurrentMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private Plugin shopPlugin;
    private boolean ready;
    /**
     * Ordered by ascending methodScore; an empty list leaves the hook not ready.
     */
    private List<Method> sellPriceMethods = List.of();
    /**
     * Created only when at least one candidate is an instance method; static candidates are
     * invoked with a null target.
     */
    private Object apiInstance;

    public EconomyShopGuiHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        // All state is reset first, so a reload that disables the hook or no longer finds the shop
        // plugin leaves it not ready with an empty cache.
        ready = false;
        sellPriceMethods = List.of();
        apiInstance = null;
        shopPlugin = null;
        cache.clear();

        if (!isHookEnabled()) {
            return;
        }

        // The first name found is used. If that plugin is disabled, setup stops without checking
        // the other name.
        shopPlugin = findPlugin("EconomyShopGUI", "EconomyShopGUI-Premium");
        if (shopPlugin == null || !shopPlugin.isEnabled()) {
            return;
        }

        try {
            // When the API class is absent the exception is caught below, logged, and the hook
            // stays not ready.
            Class<?> apiClass = Class.forName("me.gypopo.economyshopgui.api.EconomyShopGUIHook");
            sellPriceMethods = resolveSellPriceMethods(apiClass);

            if (sellPriceMethods.isEmpty()) {
                return;
            }

            for (Method method : sellPriceMethods) {
                method.setAccessible(true);
            }

            if (sellPriceMethods.stream().anyMatch(method -> !Modifier.isStatic(method.getModifiers()))) {
                // Needs a no-argument constructor; if it throws, the catch leaves the whole hook
                // not ready, including any static candidates.
                apiInstance = apiClass.getDeclaredConstructor().newInstance();
            }

            ready = true;
        } catch (Throwable throwable) {
            ready = false;
            plugin.getLogger().warning("EconomyShopGUI hook could not be enabled: " + throwable.getMessage());
        }
    }

    public OptionalDouble getSellPrice(ItemStack item) {
        if (!ready || ItemUtil.isEmpty(item)) {
            return OptionalDouble.empty();
        }

        // Items with the same price signature share one cache entry regardless of which stack is
        // passed.
        String key = ItemUtil.priceSignature(item);
        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(key);

        if (cached != null && now - cached.createdAt() <= CACHE_TIME_MILLIS) {
            // A cached miss (stored as -1) is returned as empty without calling the API again.
            return cached.price() > 0.0d ? OptionalDouble.of(cached.price()) : OptionalDouble.empty();
        }

        OptionalDouble price = fetchPrice(item);
        if (cache.size() >= MAX_CACHE_SIZE) {
            pruneCache(now);
        }

        // Misses are cached as -1 so they expire on the same one-minute schedule as real prices.
        cache.put(key, new CacheEntry(price.orElse(-1.0d), now));
        return price;
    }

    private Plugin findPlugin(String... names) {
        for (String name : names) {
            Plugin found = Bukkit.getPluginManager().getPlugin(name);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * getMethods covers only public methods, inherited ones included; the stable sort keeps the
     * reflection order for equal scores.
     */
    private List<Method> resolveSellPriceMethods(Class<?> apiClass) {
        return Arrays.stream(apiClass.getMethods())
                .filter(this::isUsableSellPriceMethod)
                .sorted(Comparator.comparingInt(this::methodScore))
                .toList();
    }

    /**
     * A candidate needs "sell" and "price" in its lower-cased name, at least one ItemStack
     * parameter, and a return type that is an Optional, numeric (primitives wrapped first), a Map,
     * or a type whose name contains "sellprice".
     */
    private boolean isUsableSellPriceMethod(Method method) {
        String name = method.getName().toLowerCase(Locale.ENGLISH);
        if (!name.contains("sell") || !name.contains("price")) {
            return false;
        }

        boolean hasItemStack = false;
        for (Class<?> parameter : method.getParameterTypes()) {
            if (ItemStack.class.isAssignableFrom(parameter)) {
                hasItemStack = true;
                break;
            }
        }

        if (!hasItemStack) {
            return false;
        }

        Class<?> returnType = method.getReturnType();
        return Optional.class.isAssignableFrom(returnType)
                || Number.class.isAssignableFrom(wrap(returnType))
                || Map.class.isAssignableFrom(returnType)
                || returnType.getName().toLowerCase(Locale.ENGLISH).contains("sellprice");
    }

    /**
     * Lower scores sort first. For example, getSellPrice(ItemStack) returning Optional scores
     * 100-80-25-20 = -25, while a two-parameter method returning a Map scores 100-15-10 = 75.
     */
    private int methodScore(Method method) {
        String name = method.getName().toLowerCase(Locale.ENGLISH);
        int score = 100;

        if (name.equals("getsellprice")) {
            score -= 80;
        }
        if (Optional.class.isAssignableFrom(method.getReturnType())) {
            score -= 25;
        }
        if (method.getParameterCount() == 1) {
            score -= 20;
        }
        if (method.getParameterCount() == 2) {
            score -= 15;
        }
        if (Map.class.isAssignableFrom(method.getReturnType())) {
            score -= 10;
        }

        return score;
    }

    /**
     * An exception from one candidate is ignored and the next is tried; the first positive price
     * wins.
     */
    private OptionalDouble fetchPrice(ItemStack item) {
        for (Method method : sellPriceMethods) {
            try {
                Object[] args = createArguments(method, item);
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : apiInstance, args);
                OptionalDouble price = extractPrice(result);
                if (price.isPresent()) {
                    return price;
                }
            } catch (Throwable ignored) {
            }
        }

        return OptionalDouble.empty();
    }

    /**
     * Fills each parameter by type: the item for ItemStack, null for players, the stack amount (at
     * least 1) for int, and zero, false or null otherwise. For example (ItemStack, Player, int)
     * with a stack of 16 gives [item, null, 16], and an amount of 0 becomes 1.
     */
    private Object[] createArguments(Method method, ItemStack item) {
        Object[] args = new Object[method.getParameterCount()];
        Class<?>[] params = method.getParameterTypes();

        for (int i = 0; i < params.length; i++) {
            Class<?> param = params[i];

            if (ItemStack.class.isAssignableFrom(param)) {
                args[i] = item;
            } else if (Player.class.isAssignableFrom(param) || OfflinePlayer.class.isAssignableFrom(param)) {
                args[i] = null;
            } else if (param == int.class || param == Integer.class) {
                args[i] = Math.max(1, item.getAmount());
            } else if (param == boolean.class || param == Boolean.class) {
                args[i] = false;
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

        return args;
    }

    /**
     * Only values above zero count as a price. Known wrapper types are tried first; any other
     * object is probed for map getters, then a getPrice that takes the vault economy type, then
     * plain no-argument number getters.
     */
    private OptionalDouble extractPrice(Object result) {
        if (result == null) {
            return OptionalDouble.empty();
        }

        if (result instanceof Optional<?> optional) {
            // Recursion lets nested shapes such as an Optional holding a Map of numbers resolve to
            // a single price.
            return optional.map(this::extractPrice).orElse(OptionalDouble.empty());
        }

        if (result instanceof OptionalDouble optionalDouble) {
            return optionalDouble.isPresent() && optionalDouble.getAsDouble() > 0.0d
                    ? optionalDouble
                    : OptionalDouble.empty();
        }

        if (result instanceof Number number) {
            double value = number.doubleValue();
            return value > 0.0d ? OptionalDouble.of(value) : OptionalDouble.empty();
        }

        if (result instanceof Map<?, ?> map) {
            return extractFromMap(map);
        }

        OptionalDouble mapPrice = invokeMapGetter(result, "getPrices", "getSellPrices");
        if (mapPrice.isPresent()) {
            return mapPrice;
        }

        OptionalDouble vaultPrice = invokeVaultGetter(result);
        if (vaultPrice.isPresent()) {
            return vaultPrice;
        }

        return invokeNumberGetter(result, "getPrice", "getSellPrice", "getPriceEach", "getUnitPrice", "price",
                "sellPrice");
    }

    /**
     * getMethod throws when the name is absent; that is ignored and the next name is tried.
     */
    private OptionalDouble invokeMapGetter(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                Method method = target.getClass().getMethod(methodName);
                Object value = method.invoke(target);
                if (!(value instanceof Map<?, ?> map)) {
                    continue;
                }

                OptionalDouble price = extractFromMap(map);
                if (price.isPresent()) {
                    return price;
                }
            } catch (Throwable ignored) {
            }
        }

        return OptionalDouble.empty();
    }

    /**
     * Each listed class name is tried as the economy type. The VAULT constant is resolved through
     * its static getFromString, then passed to the target's getPrice.
     */
    private OptionalDouble invokeVaultGetter(Object target) {
        String[] typeNames = {
                "me.gypopo.economyshopgui.api.objects.EcoType",
                "me.gypopo.economyshopgui.api.objects.EconomyType",
                "me.gypopo.economyshopgui.api.objects.economy.EcoType",
                "me.gypopo.economyshopgui.api.objects.economy.EconomyType"
        };

        for (String typeName : typeNames) {
            try {
                Class<?> economyType = Class.forName(typeName);
                Method getFromString = economyType.getMethod("getFromString", String.class);
                Object vault = getFromString.invoke(null, "VAULT");
                Method getPrice = target.getClass().getMethod("getPrice", economyType);
                Object value = getPrice.invoke(target, vault);

                OptionalDouble price = extractPrice(value);
                if (price.isPresent()) {
                    return price;
                }
            } catch (Throwable ignored) {
            }
        }

        return OptionalDouble.empty();
    }

    /**
     * Names are checked in the given order, and every public zero-argument method with that exact
     * name is invoked until one yields a positive price.
     */
    private OptionalDouble invokeNumberGetter(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                    continue;
                }

                try {
                    Object value = method.invoke(target);
                    OptionalDouble price = extractPrice(value);
                    if (price.isPresent()) {
                        return price;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return OptionalDouble.empty();
    }

    /**
     * Makes two passes. Entries whose key text contains "vault" are tried first, then every value
     * in the map's iteration order. For example {COINS=0, VAULT=12.5} yields 12.5 in the first
     * pass, and {x=3.0} yields 3.0 in the second.
     */
    private OptionalDouble extractFromMap(Map<?, ?> prices) {
        if (prices.isEmpty()) {
            return OptionalDouble.empty();
        }

        for (Map.Entry<?, ?> entry : prices.entrySet()) {
            Object key = entry.getKey();
            String keyName = key == null ? "" : key.toString().toLowerCase(Locale.ENGLISH);
            if (keyName.contains("vault")) {
                OptionalDouble price = extractPrice(entry.getValue());
                if (price.isPresent()) {
                    return price;
                }
            }
        }

        for (Object value : prices.values()) {
            OptionalDouble price = extractPrice(value);
            if (price.isPresent()) {
                return price;
            }
        }

        return OptionalDouble.empty();
    }

    private void pruneCache(long now) {
        // Drops entries older than a minute; the full clear below bounds the map when most entries
        // are still fresh.
        cache.entrySet().removeIf(entry -> now - entry.getValue().createdAt() > CACHE_TIME_MILLIS);
        if (cache.size() >= MAX_CACHE_SIZE) {
            cache.clear();
        }
    }

    /**
     * Maps primitives to their wrappers so a method returning double passes the Number check; char
     * and void are returned unchanged and never count as numeric.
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
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    /**
     * Uses the same flat-or-nested rule as the plugin's config cleanup, defaulting to enabled.
     */
    private boolean isHookEnabled() {
        if (plugin.getConfig().isBoolean("hooks.economyshopgui")) {
            return plugin.getConfig().getBoolean("hooks.economyshopgui", true);
        }

        return plugin.getConfig().getBoolean("hooks.economyshopgui.enabled", true);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Later lookups fetch prices from the shop plugin again until the cache refills.
     */
    public void clearCache() {
        cache.clear();
    }

    private record CacheEntry(double price, long createdAt) {
    }
}
