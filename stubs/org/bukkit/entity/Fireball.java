// Stand-in for the Paper API: a fireball, with its explosion's strength and whether it sets fires.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    void setIsIncendiary(boolean incendiary);

    void setYield(float yield);
}
