// Stand-in for the Paper API: a thrown lingering potion.
package org.bukkit.entity;

public interface LingeringPotion extends ThrowableProjectile {
}
