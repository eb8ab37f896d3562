// Stand-in for the Paper API: a wind charge.
package org.bukkit.entity;

public interface WindCharge extends Projectile {
}
