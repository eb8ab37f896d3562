// Stand-in for the Paper API: an arrow, maybe carrying a potion.
package org.bukkit.entity;

import org.bukkit.potion.PotionType;

public interface Arrow extends Projectile {
    /** The potion it carries, or null. */
    PotionType getBasePotionType();
}
