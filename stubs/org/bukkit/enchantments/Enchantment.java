// Stand-in for the Paper API: an enchantment, known by its key, with its highest level.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final Map<NamespacedKey, Enchantment> REGISTRY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = new Enchantment(NamespacedKey.minecraft("protection"), 4);
    public static final Enchantment SILK_TOUCH = new Enchantment(NamespacedKey.minecraft("silk_touch"), 1);
    public static final Enchantment SHARPNESS = new Enchantment(NamespacedKey.minecraft("sharpness"), 5);
    public static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"), 3);

    private final NamespacedKey key;
    private final int maxLevel;

    /** A new enchantment, found from then on by getByKey. */
    public Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
        REGISTRY.put(key, this);
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        return REGISTRY.get(key);
    }

    /** Every enchantment made so far, in the order they were made. */
    public static Enchantment[] values() {
        return REGISTRY.values().toArray(new Enchantment[0]);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
