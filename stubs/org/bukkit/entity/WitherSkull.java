// Stand-in for the Paper API: a wither's skull.
package org.bukkit.entity;

public interface WitherSkull extends Projectile {
}
