// Stand-in for the Paper API: something shot or thrown, and who shot it.
package org.bukkit.entity;

/**
 * getShooter returns Entity here; Paper's returns ProjectileSource, possibly a block.
 */
public interface Projectile extends Entity {
    /** The entity that shot it, or null. */
    Entity getShooter();

    EntityType getType();
}
