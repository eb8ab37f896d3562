// Stand-in for the Paper API: a thrown projectile that shows an item (a snowball, a potion).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ThrowableProjectile extends Projectile {
    ItemStack getItem();
}
