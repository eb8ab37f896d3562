// Stand-in for the Paper API: a fireball, which bursts where it hits.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    void setIsIncendiary(boolean incendiary);

    /** How strong its burst is. */
    void setYield(float yield);
}
