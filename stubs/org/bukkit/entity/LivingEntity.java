// Stand-in for the Paper API: an entity with health.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** Sets the health; at 0 the entity dies. */
    void setHealth(double health);
}
