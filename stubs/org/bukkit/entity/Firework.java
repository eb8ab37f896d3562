// Stand-in for the Paper API: a firework rocket.
package org.bukkit.entity;

public interface Firework extends Projectile {
}
