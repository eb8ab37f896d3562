// Stand-in for the Paper API: the kinds of potion effect this plugin names.
package org.bukkit.potion;

public enum PotionEffectType {
    NIGHT_VISION
}
