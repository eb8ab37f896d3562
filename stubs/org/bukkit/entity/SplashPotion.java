// Stand-in for the Paper API: a thrown splash potion.
package org.bukkit.entity;

public interface SplashPotion extends ThrowableProjectile {
}
